package com.garvevik.crying;

/**
 * Wraps the step that blinks a view; each run takes one step.
 */
final class BlinkRunner implements Runnable {
    private final Runnable step;

    BlinkRunner(Runnable step) {
        this.step = step;
    }

    @Override
    public void run() {
        step.run();
    }
}
