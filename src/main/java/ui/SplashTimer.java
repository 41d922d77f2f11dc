package ui;

/**
 * Ends the splash animation after a short delay.
 */
class SplashTimer implements Runnable {

    private final SplashScreen splash;

    SplashTimer(final SplashScreen splash) {
        this.splash = splash;
    }

    public final void run() {
        try {
            // Keeps the fully revealed logo up for 1.5 seconds; an interrupt cuts the delay short.
            Thread.sleep(1500);
        } catch (Exception ex) {}
        splash.stopAnimation();
    }

}
