package net.ralleria.roularta.rmgmagazine.listener;

/**
 * Told the result of a log-in (or, with false, of a log-out).
 */
public interface LoginListener {

    /**
     * false stands for both a failed log-in and a log-out, so the argument alone does not tell
     * them apart.
     */
    void onLoginPerformed(boolean success);
}
