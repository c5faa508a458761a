/*
 * Builds the text of the adb commands and the explanation for restoring or removing a system
 * package for the current Android user. Every package name goes through requirePackageName before
 * it is put into a command. Commands can therefore contain only ASCII letters, digits, underscores
 * and single inner dots from the package text. repairInstructions joins the explanation, the
 * repair commands and the reversal command, with blank lines between them.
 */
package vip.thatiam.mml;

public final class TaskSwitcherPolicy {
    private static final String CURRENT_USER = "current";

    private TaskSwitcherPolicy() {}

    public static String adbReversalCommand(String packageName) {
        // Removes the package for the current user only, which is how repairInstructions describes
        // the reversal.
        return "adb shell pm uninstall --user " + CURRENT_USER + " "
                + requirePackageName(packageName);
    }

    public static String adbRepairCommands(String packageName) {
        String validPackage = requirePackageName(packageName);
        // Three newline-separated lines: reinstall the existing package for the user, enable it,
        // then reboot.
        return "adb shell cmd package install-existing --user " + CURRENT_USER + " "
                + validPackage + "\nadb shell pm enable --user " + CURRENT_USER + " "
                + validPackage + "\nadb reboot";
    }

    public static String repairInstructions(String targetLabel, String packageName) {
        // A null or blank label falls back to the package name in the explanation.
        String label = targetLabel == null ? "" : targetLabel.strip();
        String validPackage = requirePackageName(packageName);
        return "Android SystemUI is configured to obtain the square-button task switcher from "
                + (label.isEmpty() ? validPackage : label)
                + ". MML cannot redirect that system-only Quickstep binding as an ordinary application. "
                + "Restore the existing system package while leaving MML selected as Home. "
                + "Run these commands from a computer with Android Debug Bridge connected to the phone.\n\n"
                + "Repair commands:\n" + adbRepairCommands(validPackage)
                + "\n\nReversal command:\n" + adbReversalCommand(validPackage)
                + "\n\nThe reversal removes the package for the current Android user again "
                + "and will normally disable the square task-switcher button again. It does not uninstall MML or delete MML logs.";
    }

    /** Keeps the Shell command immune to accepted-but-unexpected package text. */
    private static String requirePackageName(String packageName) {
        String value = packageName == null ? "" : packageName.strip();
        // Rejects empty names and misplaced dots: "com..x" and ".com" throw, while "com.x" and a
        // single segment such as "abc" pass.
        if (value.isEmpty() || value.startsWith(".") || value.endsWith(".")
                || value.contains("..")) {
            throw new IllegalArgumentException("A valid Android package name is required.");
        }
        // An ASCII whitelist: spaces, hyphens, semicolons and non-ASCII letters all throw, so "a
        // b" or "a;b" is never returned.
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            boolean valid = character == '.' || character == '_'
                    || (character >= '0' && character <= '9')
                    || (character >= 'A' && character <= 'Z')
                    || (character >= 'a' && character <= 'z');
            if (!valid) {
                throw new IllegalArgumentException(
                        "A valid Android package name is required.");
            }
        }
        // The stripped value is returned, so " com.x " comes back as "com.x".
        return value;
    }
}
