/*
 * Draws a shop screen from two sprites taken from `GameScreen.gameResources`, which must already
 * exist when a `ShopScreen` is constructed. It then adds two shadowed text labels and the
 * right-hand HUD piece.
 */
package game;

import app.anim.Sprite;
import app.image.Callback;
import app.image.DataReader;
import javax.microedition.lcdui.Graphics;

public final class ShopScreen implements Callback {
    static {
        String[] messages = new String[]{"点击\"购买\"可以激活正版，感受赛车的极速，体会美女的温情吧。正版激活只需要信息费4元。", "立即从境外富豪手中获得赞助金1000万。只需信息费2元。", "立即从境外获得高科技车载氮气装置，使用氮气加速不消耗。只需信息费2元。", "想先睹芳颜？只需信息费2元，所有美女照片全送，额外再赠送500w购车资金。"};
    }

    private Sprite backSprite = new Sprite(GameScreen.gameResources, (short) 8);
    private Sprite menuSprite = new Sprite(GameScreen.gameResources, (short) 43);

    public final void paintShop(Graphics g) {
        backSprite.paintAt(g, 0, 0, null);
        menuSprite.paintAt(g, 0, 0, null);
        drawShadowText(g, "游戏商城", 40, 9, 16777215, 145544, 17);
        drawShadowText(g, "购买", 52, 282, 16777215, 145544, 17);
        GameCanvas.drawHudRight(g);
    }

    /**
     * Draws the text one pixel down and to the right first, then again at x, y on top, so the
     * first copy shows as a shadow.
     */
    private static void drawShadowText(Graphics g, String text, int x, int y, int color1, int color2, int anchor) {
        DataReader.drawText(g, text, x + 1, y + 1, 145544, anchor);
        DataReader.drawText(g, text, x, y, 16777215, anchor);
    }
}
