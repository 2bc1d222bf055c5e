/*
 * Loads a screen's resources on a background thread. It passes each progress value from 0 to 99 in
 * order to the screen's `handle`, advancing `GameCanvas.loadPercent` after each call. It then
 * waits for the game loop's eased `displayedPercent` to reach 100 before clearing
 * `GameCanvas.loading`.
 */
package game;

import app.script.Handler;

final class LoadTask implements Runnable {
    private final Handler screen;

    LoadTask(Handler screen) {
        this.screen = screen;
    }

    public final void run() {
        GameCanvas.loadPercent = 0;

        while(GameCanvas.loadPercent < 100) {
            this.screen.handle(GameCanvas.loadPercent);
            ++GameCanvas.loadPercent;
        }

        while(GameCanvas.displayedPercent < 100) {
            try {
                Thread.sleep(10L);
            } catch (Exception e) {
            }
        }

        GameCanvas.loading = false;
    }
}
