/*
 * Exposes the earnings reminder queue to JavaScript through three plugin methods. Each one hands
 * the app context and the request to EarningsReminderQueue and turns any exception into a
 * rejection with a fixed message.
 */
package com.pelnoro.aheadly;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AheadlyEarningsQueue")
public class AheadlyEarningsQueuePlugin extends Plugin {
    @PluginMethod
    public void getPending(PluginCall call) {
        try {
            JSObject response = new JSObject();
            // Reading the queue also re-arms the wake-up alarm as a side effect.
            response.put("notifications", EarningsReminderQueue.pending(getContext()));
            call.resolve(response);
        } catch (Exception error) {
            call.reject("Could not read earnings reminders", error);
        }
    }

    @PluginMethod
    public void schedule(PluginCall call) {
        try {
            // A single invalid row rejects the whole call. Nothing is saved then, because add
            // checks every row before it writes.
            EarningsReminderQueue.add(getContext(), call.getArray("notifications"));
            call.resolve();
        } catch (Exception error) {
            call.reject("Could not save earnings reminders", error);
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        try {
            EarningsReminderQueue.cancel(getContext(), call.getArray("notifications"));
            call.resolve();
        } catch (Exception error) {
            call.reject("Could not clear earnings reminders", error);
        }
    }
}
