package cherry.stub;

import static cherry.stub.CherryApiServer.API;

import cherry.stub.CherryApiServer.Reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Part of the Cherry API stand-in: customers and their vehicles, created (POST) and updated (PUT)
 * from the app's CustomerGsonAux body. A sent vehicle with a known id updates that vehicle; one
 * without is added. The reply is the customer with the vehicles this call saved: the app takes
 * the one with the highest id as the inspection's vehicle.
 */
class CustomersApi {
    private static final String[] CUSTOMER_FIELDS = {"store_id", "full_name", "phone", "email", "state", "country",
            "license", "license_plate_state", "license_expiration_date"};
    private static final String[] VEHICLE_FIELDS = {"vin", "make", "model", "year", "description", "mileage",
            "license", "license_plate_state", "license_expiration_date"};

    static void register(CherryApiServer s) {
        s.route("POST", API + "customers", true, call -> {
            JsonObject customer = new JsonObject();
            customer.add("vehicles", new JsonArray());
            s.insert("customers", customer);
            return Reply.ok(save(s, customer, call.json()));
        });
        s.route("PUT", API + "customers/(\\d+)", true, call -> {
            JsonObject customer = s.find("customers", call.group(1));
            if (customer == null) {
                return Reply.message(404, "No such customer");
            }
            return Reply.ok(save(s, customer, call.json()));
        });
    }

    private static JsonObject save(CherryApiServer s, JsonObject customer, JsonObject body) {
        copy(body, customer, CUSTOMER_FIELDS);
        JsonArray vehicles = customer.getAsJsonArray("vehicles");
        JsonArray saved = new JsonArray();
        JsonArray sent = body.has("vehicles_attributes") ? body.getAsJsonArray("vehicles_attributes") : new JsonArray();
        for (JsonElement element : sent) {
            JsonObject attributes = element.getAsJsonObject();
            JsonObject vehicle = attributes.has("id") ? byId(vehicles, attributes.get("id").getAsInt()) : null;
            if (vehicle == null) {
                vehicle = new JsonObject();
                vehicle.addProperty("id", nextVehicleId(s));
                vehicle.add("user_id", customer.get("id"));
                vehicles.add(vehicle);
            }
            copy(attributes, vehicle, VEHICLE_FIELDS);
            saved.add(vehicle);
        }
        JsonObject reply = customer.deepCopy();
        reply.add("vehicles", saved.deepCopy());
        return reply;
    }

    static void copy(JsonObject from, JsonObject to, String[] fields) {
        for (String field : fields) {
            if (from.has(field)) {
                to.add(field, from.get(field));
            }
        }
    }

    static JsonObject byId(JsonArray rows, int id) {
        for (JsonElement row : rows) {
            if (row.getAsJsonObject().get("id").getAsInt() == id) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    private static int nextVehicleId(CherryApiServer s) {
        int id = 1;
        for (JsonElement customer : s.table("customers")) {
            for (JsonElement vehicle : customer.getAsJsonObject().getAsJsonArray("vehicles")) {
                id = Math.max(id, vehicle.getAsJsonObject().get("id").getAsInt() + 1);
            }
        }
        return id;
    }
}
