/*
 * Finds the component Android is configured to use for recents, checks that package's install,
 * enable and system state, and checks whether it declares and exposes the Quickstep service.
 * inspect gets the component from configuredRecentsComponent, then runs each PackageManager query
 * in its own try block. A restricted query therefore only adds a note through appendWarning and
 * leaves its flag false, rather than aborting the whole inspection. The results are frozen in an
 * immutable Snapshot, which formats status text itself and passes only names to TaskSwitcherPolicy
 * for repair and adb text.
 */
package vip.thatiam.mml;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/** Read-only task-switcher inspection and device-wide recovery guidance. */
public final class TaskSwitcherSupport {
    /**
     * Services are resolved by this action, and the intent is also limited to the recents package,
     * so only that package's services count.
     */
    public static final String QUICKSTEP_ACTION = "android.intent.action.QUICKSTEP_SERVICE";
    /**
     * Used only when the framework resource is missing, cannot be parsed, or reading it throws.
     */
    private static final String FALLBACK_PACKAGE = "com.android.launcher3";
    private static final String FALLBACK_ACTIVITY = "com.android.quickstep.RecentsActivity";

    private TaskSwitcherSupport() {}

    /**
     * Never throws for a restricted or missing package, since every query failure becomes a false
     * flag, an empty label or a warning note.
     */
    public static Snapshot inspect(Context context) {
        ComponentName recents = configuredRecentsComponent(context);
        String packageName = recents.getPackageName();
        PackageManager manager = context.getPackageManager();
        StringBuilder warnings = new StringBuilder();
        ApplicationInfo application = null;
        try {
            // MATCH_DISABLED_COMPONENTS makes a disabled package still return its info, so it is
            // reported as disabled rather than as not found.
            application = manager.getApplicationInfo(
                    packageName,
                    PackageManager.ApplicationInfoFlags.of(PackageManager.MATCH_DISABLED_COMPONENTS));
        } catch (PackageManager.NameNotFoundException ignored) {
            // A disabled, blocked, or absent configured package is reported below.
        } catch (RuntimeException error) {
            appendWarning(warnings, "Android restricted package-state inspection");
        }
        boolean packageKnown = application != null;
        // The installed, enabled and system checks are all false whenever application info was not
        // obtained.
        boolean installed = packageKnown && (application.flags & ApplicationInfo.FLAG_INSTALLED) != 0;
        boolean enabled = packageKnown && application.enabled;
        // Counts both a preinstalled system app and one updated over its system image.
        boolean system = packageKnown
                && (application.flags & (ApplicationInfo.FLAG_SYSTEM
                | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        String label = "";
        if (packageKnown) {
            try {
                CharSequence value = manager.getApplicationLabel(application);
                label = value == null ? "" : value.toString();
            } catch (RuntimeException error) {
                appendWarning(warnings, "Android did not expose the package label");
            }
        }

        // setPackage keeps a Quickstep service from some other package from satisfying either
        // check below.
        Intent intent = new Intent(QUICKSTEP_ACTION).setPackage(packageName);
        boolean declared = false;
        boolean available = false;
        try {
            // Because disabled components are matched here, a disabled service still counts as
            // declared.
            List<ResolveInfo> services = manager.queryIntentServices(
                    intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DISABLED_COMPONENTS));
            declared = services != null && !services.isEmpty();
        } catch (RuntimeException error) {
            appendWarning(warnings, "Android restricted Quickstep declaration inspection");
        }
        try {
            // Without the disabled-components flag, only an enabled service in a system package
            // resolves here. That difference from the query above is what lets statusText report
            // "declared but unavailable".
            available = manager.resolveService(
                    intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_SYSTEM_ONLY))
                    != null;
        } catch (RuntimeException error) {
            appendWarning(warnings, "Android restricted active Quickstep inspection");
        }
        return new Snapshot(
                recents, label, packageKnown, installed, enabled, system, declared, available,
                warnings.toString());
    }

    /**
     * getIdentifier returns 0 when the framework has no such resource, and unflattenFromString
     * returns null for a string without a slash. Both cases fall through to the launcher3
     * fallback.
     */
    private static ComponentName configuredRecentsComponent(Context context) {
        try {
            int identifier = context.getResources().getIdentifier(
                    "config_recentsComponentName", "string", "android");
            if (identifier != 0) {
                ComponentName component = ComponentName.unflattenFromString(
                        context.getResources().getString(identifier));
                if (component != null) return component;
            }
        } catch (RuntimeException ignored) {
        }
        return new ComponentName(FALLBACK_PACKAGE, FALLBACK_ACTIVITY);
    }

    /**
     * Joins notes with "; ", so two failures give "A; B", and statusText adds the final period.
     */
    private static void appendWarning(StringBuilder warnings, String value) {
        if (warnings.length() > 0) warnings.append("; ");
        warnings.append(value);
    }

    public static final class Snapshot {
        private final ComponentName recentsComponent;
        private final String label;
        private final boolean packageKnown;
        private final boolean installedForUser;
        private final boolean applicationEnabled;
        private final boolean systemPackage;
        private final boolean quickstepDeclared;
        private final boolean quickstepAvailable;
        private final String inspectionWarning;

        private Snapshot(ComponentName recentsComponent, String label, boolean packageKnown,
                         boolean installedForUser, boolean applicationEnabled, boolean systemPackage,
                         boolean quickstepDeclared, boolean quickstepAvailable,
                         String inspectionWarning) {
            this.recentsComponent = recentsComponent;
            this.label = label;
            this.packageKnown = packageKnown;
            this.installedForUser = installedForUser;
            this.applicationEnabled = applicationEnabled;
            this.systemPackage = systemPackage;
            this.quickstepDeclared = quickstepDeclared;
            this.quickstepAvailable = quickstepAvailable;
            // A null warning is stored as "" so the isBlank check in statusText cannot fail.
            this.inspectionWarning = inspectionWarning == null ? "" : inspectionWarning;
        }

        public String getPackageName() { return recentsComponent.getPackageName(); }
        /**
         * The class is shortened only when it starts with the package name. The fallback therefore
         * prints in full as "com.android.launcher3/com.android.quickstep.RecentsActivity", since
         * its class lives under com.android.quickstep.
         */
        public String getRecentsComponentName() { return recentsComponent.flattenToShortString(); }
        public boolean isQuickstepAvailable() { return quickstepAvailable; }

        public String statusText() {
            StringBuilder text = new StringBuilder()
                    .append("Configured Android recents component: ")
                    .append(getRecentsComponentName())
                    .append("\nTask-switcher package: ")
                    .append(getPackageName());
            if (!label.isBlank()) text.append(" (").append(label).append(')');
            text.append("\nPackage state: ");
            // The first failing check in this chain decides the state, and an unknown package
            // already implies the later flags are false.
            if (!packageKnown) {
                text.append("not found or not visible to this Android user");
            } else if (!installedForUser) {
                text.append("not installed for the current Android user or not visible to MML");
            } else if (!applicationEnabled) {
                text.append("installed but disabled");
            } else {
                text.append("installed and enabled");
            }
            text.append(systemPackage ? "; system package" : "; not identified as a system package")
                    .append("\nQuickstep service: ")
                    .append(quickstepAvailable ? "available"
                            : quickstepDeclared ? "declared but unavailable" : "not found");
            if (!inspectionWarning.isBlank()) {
                text.append("\nInspection note: ").append(inspectionWarning).append('.');
            }
            text.append("\n\nAndroid SystemUI, not the selected Home application, owns the square ")
                    .append("navigation button. SystemUI binds only to the configured system ")
                    .append("Quickstep package. MML cannot replace or redirect that signature-protected ")
                    .append("binding as an ordinary installed application.");
            // The closing advice depends only on availability. A package that is present but lacks
            // a resolvable service gets restore-and-restart guidance.
            if (quickstepAvailable) {
                text.append("\n\nThe required task-switcher service is available. If the square button ")
                        .append("still does nothing, restart Android so SystemUI reconnects.");
            } else {
                text.append("\n\nRestore and enable the configured system package, then restart Android. ")
                        .append("MML can remain selected as the Home application.");
            }
            return text.toString();
        }

        /**
         * Only the flattened component and package name reach the policy text; the package-state
         * flags are not passed on.
         */
        public String repairInstructions() {
            return TaskSwitcherPolicy.repairInstructions(
                    getRecentsComponentName(), getPackageName());
        }

        public String adbRepairCommands() {
            return TaskSwitcherPolicy.adbRepairCommands(getPackageName());
        }

        public String adbReversalCommand() {
            return TaskSwitcherPolicy.adbReversalCommand(getPackageName());
        }
    }
}
