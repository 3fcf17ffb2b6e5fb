/*
 * Part of the stand-in backend (see StandIn): a miner's mining schedule, ubus xqos.set_schedule.
 * The call carries the whole list ({"hours": [{type, from, to, params}, ...]}); it becomes the
 * miner's "schedule_hours" in its device record, which get_device and get_devices show. An offline
 * miner cannot be reached, so its schedule stays as it was.
 */
package standin;

import com.google.gson.JsonObject;

final class Schedule {
    static final int OFFLINE = 1;

    private Schedule() {
    }

    static void register() {
        Ubus.function("xqos", "set_schedule", request -> {
            JsonObject device = request.device();
            if ("offline".equals(Ubus.string(device, "status"))) {
                return Ubus.fail(OFFLINE, "device offline");
            }
            device.add("schedule_hours", request.args.getAsJsonArray("hours").deepCopy());
            return Ubus.ok();
        });
    }
}
