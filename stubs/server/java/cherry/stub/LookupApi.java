package cherry.stub;

import static cherry.stub.CherryApiServer.API;
import static cherry.stub.CherryApiServer.str;

import cherry.stub.CherryApiServer.Reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.function.Predicate;

/**
 * Part of the Cherry API stand-in: the vehicle-data look-up by VIN or by plate and state (from the
 * seeded vehicle_registry, in place of the Carfax service) and the searches of stored customers by
 * the VIN or plate of one of their vehicles.
 */
class LookupApi {
    private static final String[] VEHICLE_DATA = {"Year", "MakeName", "ModelName", "EngineDescription", "vin"};
    private static final String[] SEARCH = {"vin", "license", "license_plate_state"};

    static void register(CherryApiServer s) {
        // {vin, store_id} or {license, license_plate_state, store_id}
        s.route("POST", API + "vehicles/lookup", true, call -> {
            JsonObject body = call.json();
            String vin = str(body, "vin").trim();
            String license = str(body, "license").trim();
            String state = str(body, "license_plate_state").trim();
            for (JsonElement row : s.table("vehicle_registry")) {
                JsonObject vehicle = row.getAsJsonObject();
                boolean byVin = !vin.isEmpty() && vin.equalsIgnoreCase(str(vehicle, "vin"));
                boolean byPlate = vin.isEmpty() && !license.isEmpty() && license.equalsIgnoreCase(str(vehicle, "license"))
                        && state.equalsIgnoreCase(str(vehicle, "license_plate_state"));
                if (byVin || byPlate) {
                    JsonObject reply = new JsonObject();
                    for (String field : VEHICLE_DATA) {
                        reply.add(field, vehicle.get(field));
                    }
                    return Reply.ok(reply);
                }
            }
            return Reply.message(404, "Vehicle not found");
        });
        // {vin} or {license}: the customers with a vehicle of that VIN or plate
        s.route("POST", API + "customers/details", true, call -> {
            JsonObject body = call.json();
            String key = body.has("vin") ? "vin" : "license";
            String value = str(body, key).trim();
            JsonArray found = customersWith(s, vehicle -> !value.isEmpty() && value.equalsIgnoreCase(str(vehicle, key)));
            return found.size() == 0 ? Reply.message(404, "Customer not found") : Reply.ok(found);
        });
        // ?vin=&license=&license_plate_state=: the customers with a vehicle that has all the given
        // values, [] when none
        s.route("GET", API + "customers/search", true, call -> {
            boolean given = Arrays.stream(SEARCH).anyMatch(call.query::containsKey);
            return Reply.ok(customersWith(s, vehicle -> given && Arrays.stream(SEARCH)
                    .allMatch(key -> !call.query.containsKey(key) || call.query.get(key).equalsIgnoreCase(str(vehicle, key)))));
        });
    }

    // the stored customers with a vehicle that passes the test
    private static JsonArray customersWith(CherryApiServer s, Predicate<JsonObject> test) {
        JsonArray found = new JsonArray();
        for (JsonElement row : s.table("customers")) {
            JsonArray vehicles = row.getAsJsonObject().getAsJsonArray("vehicles");
            for (JsonElement vehicle : vehicles == null ? new JsonArray() : vehicles) {
                if (test.test(vehicle.getAsJsonObject())) {
                    found.add(row);
                    break;
                }
            }
        }
        return found;
    }
}
