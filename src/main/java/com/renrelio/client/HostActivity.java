/*
 * Keeps the Android recents-screen entry in step with whichever launcher alias is enabled, and
 * connects the Flutter engine to host method channels. currentAlias walks the alias table and asks
 * the package manager which component is enabled. refreshTaskDescription turns that alias's icon
 * into a bitmap and an edge colour, both kept in shared fields. The overridden setTaskDescription
 * reuses those fields, so a description set from elsewhere keeps its label and colour but gets
 * this activity's icon. configureFlutterEngine must run before trim events can be forwarded, since
 * it sets the channel that onTrimMemory uses.
 */
package com.renrelio.client;

import app.bridge.HostMethodHandler;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class HostActivity extends FlutterActivity {
    /**
     * Null when the alias is classic or its icon can't be found; otherwise a square bitmap 48
     * density-independent pixels wide.
     */
    public Bitmap taskIcon;
    /**
     * Opaque edge colour of taskIcon, or 0 when there is no icon.
     */
    public int taskIconColor;
    /**
     * Label and primary colour last taken from an icon-less description passed to
     * setTaskDescription; every description this activity builds starts from them.
     */
    public String taskLabel;
    public int taskPrimaryColor;
    /**
     * Ends up holding the last channel created in configureFlutterEngine; null until then.
     */
    public MethodChannel memoryReporter;
    /**
     * Maps alias key to component class name; insertion order decides which alias wins when more
     * than one is enabled.
     */
    public final LinkedHashMap<String, String> aliases;

    public HostActivity() {
        Pair[] entries = {new Pair("classic", "com.renrelio.client.MainActivity"),
                new Pair("black", "com.renrelio.client.IconBlack"), new Pair("white", "com.renrelio.client.IconWhite"),
                new Pair("gold", "com.renrelio.client.IconGold"), new Pair("ocean", "com.renrelio.client.IconOcean"),
                new Pair("aurora", "com.renrelio.client.IconAurora"), new Pair("sakura", "com.renrelio.client.IconSakura")};
        LinkedHashMap<String, String> map = new LinkedHashMap<>(MapsKt.mapCapacity(7));
        MapsKt.putAll(map, entries);
        aliases = map;
    }

    /**
     * An explicit ENABLED state counts as on, and any other explicit state, such as DISABLED,
     * counts as off.
     */
    public final boolean isAliasEnabled(String className) {
        int componentEnabledSetting = getPackageManager().getComponentEnabledSetting(new ComponentName(this, className));
        // Default state: only the main activity alias is enabled out of the box
        return componentEnabledSetting != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                ? componentEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED : className.endsWith(".MainActivity");
    }

    /**
     * Returns the key of the first alias, in map order, whose component is enabled, and falls back
     * to classic when none is.
     */
    public final String currentAlias() {
        Map.Entry<String, String> entry;
        String str;
        Iterator<Map.Entry<String, String>> it = this.aliases.entrySet().iterator();
        while (true) {
            if (!it.hasNext()) {
                entry = null;
                break;
            }
            entry = it.next();
            if (isAliasEnabled(entry.getValue())) {
                break;
            }
        }
        return (entry == null || (str = entry.getKey()) == null) ? "classic" : str;
    }

    public final void refreshTaskDescription() {
        Drawable drawable;
        Drawable drawable2;
        int i;
        String currentAlias = currentAlias();
        // The classic alias gets no custom icon, so its description keeps the stored primary
        // colour.
        if (!currentAlias.equals("classic")) {
            try {
                PackageManager packageManager = getPackageManager();
                String className = this.aliases.get(currentAlias);
                if (className == null && !this.aliases.containsKey(currentAlias)) {
                    throw new NoSuchElementException("Key " + currentAlias + " is missing in the map.");
                }
                // A missing component leaves the icon null rather than failing.
                drawable2 = packageManager.getActivityIcon(new ComponentName(this, className));
            } catch (PackageManager.NameNotFoundException e) {
                drawable2 = null;
            }
            drawable = drawable2;
        } else {
            drawable = null;
        }
        Bitmap bitmap = null;
        if (drawable != null) {
            float f = getResources().getDisplayMetrics().density;
            // Icon edge in pixels: at density 2.0 this is 96.
            int i2 = (int) (48 * f);
            Bitmap createBitmap = Bitmap.createBitmap(i2, i2, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, i2, i2);
            drawable.draw(new Canvas(createBitmap));
            bitmap = createBitmap;
        }
        this.taskIcon = bitmap;
        if (bitmap != null) {
            // Average colour of 36 samples taken on a ring near the icon's edge
            float width = bitmap.getWidth() / 2.0f;
            int green = 0;
            int red = 0;
            i = 0;
            for (int sample = 0; sample < 36; sample++) {
                double radians = Math.toRadians(sample * 10.0d);
                // For a 96-pixel icon the centre is 48 and the radius is 44.16, so sample 0 reads
                // pixel (92, 48).
                int pixel = bitmap.getPixel((int) ((Math.cos(radians) * (0.92d * width)) + width), (int) ((Math.sin(radians) * (width * 0.92d)) + width));
                // i collects the blue byte; each channel sum stays at most 36 × 255 = 9180.
                i += 255 & pixel;
                green += (pixel >> 8) & 255;
                red += (pixel >> 16) & 255;
            }
            // Alpha is forced opaque, and each channel is the integer mean of its samples.
            i = 0xFF000000 | (((red / 36) & 255) << 16) | (((green / 36) & 255) << 8) | ((i / 36) & 255);
        } else {
            i = 0;
        }
        this.taskIconColor = i;
        Bitmap bitmap2 = this.taskIcon;
        super.setTaskDescription(bitmap2 == null ? new ActivityManager.TaskDescription(this.taskLabel, (Bitmap) null, this.taskPrimaryColor) : new ActivityManager.TaskDescription(this.taskLabel, bitmap2, this.taskIconColor));
    }

    @Override // io.flutter.embedding.android.FlutterActivity, android.app.Activity
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Builds the first description with whatever label and colour have been stored so far.
        refreshTaskDescription();
    }

    // The start: a channel for each HostMethodHandler group; the last, device, also reports memory trims.
    @Override // io.flutter.embedding.android.FlutterActivity
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        String[] names = {"install", "clipboard", "im", "device"};
        for (int selector = 0; selector < names.length; selector++) {
            // Channel names are the package prefix plus the group, such as com.renrelio.client/im;
            // the loop index goes to the handler as its selector, 0 to 3.
            MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor(), "com.renrelio.client/" + names[selector]);
            channel.setMethodCallHandler(new HostMethodHandler(this, selector));
            // Overwritten on each pass, so only the last channel remains.
            memoryReporter = channel;
        }
    }

    @Override // android.app.Activity, android.content.ComponentCallbacks
    public final void onTrimMemory(int i) {
        super.onTrimMemory(i);
        // Null before configureFlutterEngine runs, in which case the trim level is dropped; the
        // reply is ignored because no result callback is given.
        MethodChannel memoryReporter = this.memoryReporter;
        if (memoryReporter != null) {
            memoryReporter.invokeMethod("trim", i, null);
        }
    }

    @Override // android.app.Activity
    public final void setTaskDescription(ActivityManager.TaskDescription taskDescription) {
        // Only icon-less descriptions update the stored label and colour; a null description
        // leaves them unchanged.
        if (taskDescription != null && taskDescription.getIcon() == null) {
            this.taskLabel = taskDescription.getLabel();
            this.taskPrimaryColor = taskDescription.getPrimaryColor();
        }
        Bitmap bitmap = this.taskIcon;
        // Any icon the caller passed is replaced by taskIcon, and its colour by taskIconColor.
        super.setTaskDescription(bitmap == null ? new ActivityManager.TaskDescription(this.taskLabel, (Bitmap) null, this.taskPrimaryColor) : new ActivityManager.TaskDescription(this.taskLabel, bitmap, this.taskIconColor));
    }
}
