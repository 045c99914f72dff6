/*
 * Timer callback scheduled one second after no device id was found. It starts a new
 * GcmRegistrationTask for the same registrar, because an AsyncTask instance can be executed only
 * once.
 */
package velverix.ruleengine.pushmanager;

import java.util.TimerTask;

class DeviceIdRetryTask extends TimerTask{
    final GcmRegistrationTask task;

    DeviceIdRetryTask(GcmRegistrationTask tsk){
        task = tsk;
    }

    public void run() {
        GcmRegistrationTask tmpTask = new GcmRegistrationTask(task.registrar);
        tmpTask.execute();
        return;
    }
}
