package unnamed;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode once a JVM, and plays it through the
 * canvas's key and pointer methods, as the host does.
 */
final class Driver {
    static GameScreen game;

    static GameScreen start() throws Exception {
        if (game == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "com.ixtatec.luxor3.Luxor"});
            game = (GameScreen) BaseMidlet.getCanvas();
        }
        return game;
    }

    // A new level, started from the menu's Play.
    static GameScreen newLevel() throws Exception {
        start();
        show(GameScreen.MENU);
        show(GameScreen.GAME);
        return game;
    }

    static void frames(int count) throws InterruptedException {
        Thread.sleep(50L * count);
    }

    static void press(int key) throws InterruptedException {
        game.keyPressed(key);
        game.keyReleased(key);
        frames(4);
    }

    static void type(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    static void tap(int x, int y) throws InterruptedException {
        game.pointerPressed(x, y);
        game.pointerReleased(x, y);
        frames(4);
    }

    // Waits for the running game to show this screen, at most two seconds, and then for the
    // frame that ignores input after a switch.
    static void await(int screenId) throws InterruptedException {
        for (int i = 0; i < 40 && game.currentScreen != screenId; i++) {
            frames(1);
        }
        frames(2);
    }

    // Goes to a screen on the game thread, between two frames.
    static void show(int screenId) throws InterruptedException {
        synchronized (game) {
            game.switchScreen(screenId);
        }
        frames(3);
    }

    // The pixels of an area of the frame as the game paints it.
    static int[] pixels(int x, int y, int width, int height) {
        Image image = Image.createImage(240, 430);
        game.paint(image.getGraphics());
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x, y, width, height);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    static int pixel(int x, int y) {
        return pixels(x, y, 1, 1)[0];
    }
}
