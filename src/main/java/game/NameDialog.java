/*
 * Shows a form with a six-character text field and blocks the caller until a non-empty name is
 * confirmed. waitForName puts the form on screen and spins on a volatile flag. commandAction
 * handles the OK and Back commands: it either clears that flag or swaps the field for an error
 * message and restores it later.
 */
package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * 包含一个 <code>Form</code> 和一个 <code>TextField</code>，方便用户输入名字。
 */
public final class NameDialog implements CommandListener {

    /**
     * 唯一的实例
     */
    private static NameDialog instance;

    /**
     * 实例中使用的 <code>MIDlet</code> 实例
     */
    private MIDlet midlet = null;
    /**
     * 实例调用方的 <code>Displayable</code>
     */
    private Displayable parentDisplayable = null;

    /**
     * 标识当前状态是不是正在等待用户确认名字
     */
    private volatile boolean waiting = false;
    /**
     * 界面组件
     */
    private Form form = null;
    private TextField nameField = null;

    /**
     * 成员变量：保存最后得到的用户名
     */
    private String name = null;

    /**
     * 界面命令
     */
    private Command okCommand = null;  //确定

    private StringItem errorItem = null; //错误信息
    private Command backCommand = null;  //返回

    /**
     * defaultName becomes the field's label, and the field starts empty. The Back command is only
     * added after an empty entry.
     */
    private NameDialog(MIDlet midlet, Displayable parentDisplayable,
                       String defaultName) {
        this.midlet = midlet;
        this.parentDisplayable = parentDisplayable;

        form = new Form("速度与征服");
        nameField = new TextField(defaultName, "", 6, TextField.ANY);

        okCommand = new Command("确定", Command.OK, 1);

        form.append(nameField);
        form.addCommand(okCommand);
        form.setCommandListener(this);

        errorItem = new StringItem("出错啦!", "请填写正确的名字");
        backCommand = new Command("返回", Command.BACK, 1);
    }

    /**
     * Only the first call builds the dialog; later calls ignore their arguments.
     */
    public static NameDialog getInstance(MIDlet midlet, Displayable parent,
                                         String name) {
        if (instance == null) {
            instance = new NameDialog(midlet, parent, name);
        }
        return instance;
    }

    /**
     * The loop ends only when commandAction clears waiting, so commandAction must run on another
     * thread.
     */
    public final String waitForName() {
        Display.getDisplay(midlet).setCurrent(form);
        waiting = true;

        while (waiting) {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        }

        Display.getDisplay(midlet).setCurrent(parentDisplayable);
        return name;
    }

    public final void commandAction(Command c, Displayable d) {
        if (c.equals(okCommand)) //确定
        {
            name = nameField.getString();
            // Any non-empty text passes, spaces included; an empty entry still sets name to "".
            if ((name != null) && (name.length() != 0)) {
                waiting = false;
            } else {
                // Index 0 is the text field.
                form.delete(0);
                form.removeCommand(okCommand);
                form.append(errorItem);
                form.addCommand(backCommand);
            }
        } else if (c.equals(backCommand)) //返回
        {
            // Index 0 now holds the error item; the field keeps its text.
            form.delete(0);
            form.removeCommand(backCommand);
            // MicroEmulator 的 Form 删掉有焦点的输入框后，再加回来的输入框得不到焦点、不能输入：换一个新的 Form
            form = new Form("速度与征服");
            form.append(nameField);
            form.addCommand(okCommand);
            form.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(form);
        }
    }
}
