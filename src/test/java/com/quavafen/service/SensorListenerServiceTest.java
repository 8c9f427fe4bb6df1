/*
 * Drives SensorListenerService with step-counter events and checks chunking, day rollover,
 * persistence on destroy, shutdown and task removal. Each event carries the sensor's running
 * total, and the first reading serves as the baseline. More than 200 unsaved steps form a stored
 * chunk, and a long pause also ends a chunk. The static today field is backdated by reflection to
 * simulate a new day. The second test checks that ShutdownReceiver stops the service and that
 * removing the task leaves an alarm scheduled.
 */
package com.quavafen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.hardware.Sensor;

import com.quavafen.DateHelper;
import com.quavafen.PersistentDataStore;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorListenerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Step counter values are cumulative totals, so only the difference between two events counts
     * as steps.
     */
    private static void sense(SensorListenerService service, int totalSteps) {
        service.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER),
                new float[]{totalSteps}).build());
    }

    @Test
    public void countsStepsInChunksRollsOverTheDayAndPersistsOnDestroy() throws Exception {
        ServiceController<SensorListenerService> controller = Robolectric.buildService(SensorListenerService.class).create().startCommand(0, 1);
        SensorListenerService service = controller.get();

        sense(service, 1000); // baseline
        sense(service, 1200); // 200 unsaved: not yet a chunk
        assertTrue(PersistentDataStore.getStepActivities(app).isEmpty());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification shows the 200 steps even before any chunk is stored.
        assertEquals("200 steps", notification.extras.getString(Notification.EXTRA_TEXT));
        sense(service, 1201); // 201 unsaved: one chunk
        // 1201 - 1000 = 201, which exceeds 200, so the first chunk is stored.
        assertEquals(1, PersistentDataStore.getStepActivities(app).size());
        assertTrue(PersistentDataStore.getStepActivitiesString(app).contains("\"steps\":201"));

        // after a pause of more than 6 minutes the chunk ends at the last step; the new steps stay unsaved
        sense(service, 1251);
        // There are 50 steps since the first chunk (1251 - 1201). The 30 passed as new stay
        // unsaved, so the expected chunk holds 20, and the time argument lies 7 minutes ahead.
        service.saveCurrentStepsInChunk(30, new Date(DateHelper.now().getTime() + 7 * 60000L));
        assertEquals(2, PersistentDataStore.getStepActivities(app).size());
        assertTrue(PersistentDataStore.getStepActivitiesString(app).contains("\"steps\":20"));

        Field today = SensorListenerService.class.getDeclaredField("today");
        today.setAccessible(true);
        // today is static, hence set(null). Backdating it by one day makes the next event start a
        // new day.
        today.set(null, new Date(DateHelper.now().getTime() - 24 * 3600000L));
        sense(service, 1261); // first steps of a new day

        controller.destroy();
        // Only the 10 steps after the rollover (1261 - 1251) count toward the new day.
        assertEquals(10, (int) PersistentDataStore.getSavedDayStepCount(app));
        // The saved count is dated today, not the backdated day.
        assertTrue(DateHelper.isSameDay(DateHelper.now(), PersistentDataStore.getSavedDayStepCountDate(app)));
    }

    @Test
    public void shutdownStopsTheServiceAndTaskRemovalSchedulesARestart() {
        SensorListenerService service = Robolectric.buildService(SensorListenerService.class).create().startCommand(0, 1).get();

        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        // Idling the main looper delivers the broadcast to ShutdownReceiver.
        ShadowLooper.idleMainLooper();
        assertEquals(SensorListenerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        service.onTaskRemoved(new Intent());
        // After onTaskRemoved, an alarm must be scheduled for the restart.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }
}
