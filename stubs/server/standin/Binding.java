/*
 * Part of the stand-in backend (see StandIn and Ubus): server.binding_device, which binds a miner
 * (by its device_id, with the product id the app sends) to the calling account. A miner bound to
 * another account is refused with 0x905.
 */
package standin;

import com.google.gson.JsonObject;

final class Binding {
    private Binding() {
    }

    static void register() {
        Ubus.function("server", "binding_device", request -> {
            String deviceId = Ubus.string(request.args, "device_id");
            JsonObject device = deviceId == null ? null : State.find(State.devices(), "device_id", deviceId);
            if (device == null) {
                throw new Ubus.Refused(-32000, "no such device");
            }
            String owner = Ubus.string(device, "account_id");
            if (owner != null && !owner.isEmpty() && !owner.equals(request.userId)) {
                throw new Ubus.Refused(0x905, "no privilege");
            }
            device.addProperty("account_id", request.userId);
            device.addProperty("account_name", request.call.query.get("account_name"));
            device.addProperty("product_id", request.args.get("product_id").getAsInt());
            return Ubus.ok();
        });
    }
}
