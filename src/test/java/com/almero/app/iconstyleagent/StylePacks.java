/*
 * Each install takes two steps: a PackageInfo goes into the shadow package manager, and the pack's
 * Resources go into ShadowPackageManager.resources, so both package lookup and resource loading
 * work. send resolves the receivers for an intent, delivers a copy to each and then drains the
 * main looper, so their effects are finished when it returns. storedRows and lastBroadcast read
 * the results back from the provider and from Robolectric's record of sent broadcasts. register is
 * a send with a registration request.
 */
package com.almero.app.iconstyleagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;

import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

/**
 * The host's part of a run, shared by the start and the tests: installs the sample style packs
 * that aapt builds from stubs/ (target/stubs/PACKAGE.apk) and the store into Robolectric's
 * package manager, as a phone holds them, and sends the broadcasts that Android would deliver.
 */
final class StylePacks {
    /**
     * DOWNLOADED is the one pack outside BUILT_IN; it fills the download tab and is the pack the
     * registration and removal tests use.
     */
    static final String DOWNLOADED = "com.sample.iconpack.mint";
    static final String[] BUILT_IN = {
        IconStyle.ICON_STYLE_MODERN, IconStyle.ICON_STYLE_LIMITED, IconStyle.ICON_STYLE_MIROO,
        IconStyle.ICON_STYLE_UNIQUE, IconStyle.ICON_STYLE_FACADE, IconStyle.ICON_STYLE_TEXT
    };

    private StylePacks() {
    }

    /** Installs every sample pack and the store at versionName 1.2, which turns the download tab on. */
    static void installAll(Context context) throws Exception {
        for (String pkg : BUILT_IN) {
            install(context, pkg);
        }
        install(context, DOWNLOADED);
        // The store is given no APK path, only a versionName.
        installPackage(context, IconStyle.APPS_PLAY_PACKAGENAME, null, "1.2");
    }

    static void install(Context context, String pkg) throws Exception {
        // The APK must already exist at target/stubs/PKG.apk; the path is made absolute before it
        // is stored.
        installPackage(context, pkg, new File("target/stubs/" + pkg + ".apk").getAbsolutePath(), "1.0");
        // Robolectric answers getResourcesForApplication from this map only.
        ShadowPackageManager.resources.put(pkg, context.createPackageContext(pkg, 0).getResources());
    }

    static void installPackage(Context context, String pkg, String apk, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Both source paths take apk as given, which is null for the store.
        info.applicationInfo.sourceDir = apk;
        info.applicationInfo.publicSourceDir = apk;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Sends a broadcast to each receiver whose manifest filter takes it, and delivers it, as
     * Android does. Robolectric registers manifest receivers by their actions alone, so an intent
     * with data (package:NAME) is matched here against the whole filters that the package manager
     * holds, and sent to each receiver by name.
     */
    static void send(Context context, Intent intent) {
        for (ResolveInfo receiver : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            // Each copy is aimed at one receiver class by setClassName, so it reaches that
            // receiver directly; when the query finds no receivers, nothing is sent.
            context.sendBroadcast(new Intent(intent).setClassName(context,
                    receiver.activityInfo.name));
        }
        // Idling the main looper runs the receivers and any work they post, so callers can assert
        // right after send.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many rows IconStyleProvider holds for the package. */
    static int storedRows(Context context, String pkg) {
        // pkg is bound to the package=? selection, and try-with-resources closes the cursor after
        // counting.
        try (Cursor c = context.getContentResolver().query(IconStyleProvider.IconStyles.CONTENT_URI,
                null, "package=?", new String[] { pkg }, null)) {
            return c.getCount();
        }
    }

    /** The last broadcast that the app sent with this action, as the launcher would read it. */
    static Intent lastBroadcast(Context context, String action) {
        // The loop keeps the latest matching broadcast and returns null when none has the action;
        // the tests rely on null to mean it was not sent.
        Intent last = null;
        for (Intent intent : shadowOf((Application) context.getApplicationContext())
                .getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /** The registration request that a downloaded pack sends once it is installed. */
    static void register(Context context, String pkg) {
        // The request carries no apply_request or include_myself extras, so it is a plain
        // registration.
        send(context, new Intent("android.intent.action.ALMERO_ICONPACK_REGIST_REQUEST")
                .putExtra("package_name", pkg));
    }
}
