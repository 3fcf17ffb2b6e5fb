/*
 * Part of the stand-in backend (see StandIn and Ubus): server.binding_device, which binds a miner
 * (by its device_id, with the product id the app sends) to the calling account. A miner bound to
 * another account is refused with 0x905. A miner without a DCDN id (all zeros) gets its own,
 * made from its device id, and keeps it when it leaves an account.
 */
package standin;

import com.google.gson.JsonObject;

final class Binding {
    static final String EMPTY_DCDN_ID = "000000000000000000000000";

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
            if (EMPTY_DCDN_ID.equals(Ubus.string(device, "dcdn_id"))) {
                device.addProperty("dcdn_id", String.format("DC%22s", deviceId).replace(' ', '0'));
            }
            return Ubus.ok();
        });
    }
}
