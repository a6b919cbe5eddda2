package app.sms.purchase;

/** Display settings. */
final class Settings {

    /** Faded ends on DrawQueue's edge segments. */
    static boolean fancyGraphics;
}
