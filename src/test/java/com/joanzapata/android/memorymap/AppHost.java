package com.joanzapata.android.memorymap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.android.vending.billing.StoreStandInService;
import com.joanzapata.android.memorymap.service.NodeParsingRequest;
import com.joanzapata.android.memorymap.service.model.FileNode;
import com.joanzapata.android.memorymap.utils.MountPoint;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The host's part, as a device would do it: external storage, the bound services, the launch.
 */
public final class AppHost {

    public final StoreStandInService store = Robolectric.buildService(StoreStandInService.class).create().get();
    public MemoryMapService_ service;
    public ActivityController<MemoryMapActivity_> controller;

    /**
     * Points external storage at root, hands bindService the binders of a real MemoryMapService_
     * and of the billing stand-in, and forgets the static state of an earlier run in this JVM.
     */
    public AppHost(File root, List<MountPoint> mountPoints) throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        setStatic(MountPoint.class, "mountPoints", mountPoints);
        MemoryMapActivity.FOCUSED_NODE = null;
        // Animations that an earlier test left running keep the animation loops waiting forever.
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
        com.actionbarsherlock.internal.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MemoryMapService_.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(MemoryMapService_.intent(app).get(),
                new ComponentName(app, MemoryMapService_.class), service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(StoreStandInService.BIND_ACTION).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", StoreStandInService.class.getName()), store.onBind(null));
    }

    /** Launches the map and lets the scan finish. */
    public MemoryMapActivity_ launch() {
        controller = Robolectric.buildActivity(MemoryMapActivity_.class).setup();
        final MemoryMapActivity_ activity = controller.get();
        waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return activity.rootNode != null;
            }
        });
        settle();
        return activity;
    }

    /** The action bar menu that the activity created, as the activity itself holds it. */
    public com.actionbarsherlock.view.Menu menu() throws Exception {
        Field field = MemoryMapActivity.class.getDeclaredField("menu");
        field.setAccessible(true);
        return (com.actionbarsherlock.view.Menu) field.get(controller.get());
    }

    /** Picks a menu item as a tap on it does, then lets the result settle. */
    public void click(int itemId) throws Exception {
        menu().performIdentifierAction(itemId, 0);
        settle();
    }

    public boolean visible(int itemId) throws Exception {
        return menu().findItem(itemId).isVisible();
    }

    /** Draws the window, as the screen shows it, then puts a finger down and up at (x, y) on the
     *  view and waits until the tap is confirmed as a single tap. */
    public static void tap(View view, float x, float y) {
        draw(view.getRootView());
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    public void destroy() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** Runs the main looper until the condition holds, while the background threads work. */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call())
                    return;
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }

    /** Lets posted work, background work and animations run their course. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static File write(File root, String name, int size) throws IOException {
        File file = new File(root, name);
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(new byte[size]);
        } finally {
            out.close();
        }
        return file;
    }

    public static FileNode child(FileNode node, String name) {
        for (FileNode child : node.getChilds())
            if (child.getName().equals(name))
                return child;
        return null;
    }

    /** Installs an app that handles the intent. */
    public static void handles(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "handler";
        info.activityInfo.name = "Handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    public static MountPoint mountPoint(String title, File root, long totalSpace) throws Exception {
        Constructor<MountPoint> constructor = MountPoint.class.getDeclaredConstructor(
                String.class, String.class, long.class, long.class, long.class);
        constructor.setAccessible(true);
        return constructor.newInstance(title, root.getPath(), 0L, 0L, totalSpace);
    }

    /** Holds the scan thread until the returned latch is counted down. */
    public static CountDownLatch holdScans() throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        Field field = NodeParsingRequest.class.getDeclaredField("executor");
        field.setAccessible(true);
        ((ExecutorService) field.get(null)).submit(new Callable<Object>() {
            @Override public Object call() throws Exception {
                return latch.await(10, TimeUnit.SECONDS);
            }
        });
        return latch;
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void screenshot(View view, File out) throws IOException {
        Bitmap bitmap = draw(view);
        OutputStream stream = new FileOutputStream(out);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } finally {
            stream.close();
        }
    }
}
