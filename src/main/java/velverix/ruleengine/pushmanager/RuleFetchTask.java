/*
 * Timer callback that calls GcmRegistrar.fetchRules two seconds after fetchRulesWhenReady found no
 * device id, without checking the id again.
 */
package velverix.ruleengine.pushmanager;

import java.util.TimerTask;

class RuleFetchTask extends TimerTask {

    final GcmRegistrar registrar;
    RuleFetchTask(GcmRegistrar reg){
        registrar = reg;
    }

    public void run() {
        registrar.fetchRules();
        return;
    }
}
