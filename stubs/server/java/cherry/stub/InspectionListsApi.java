package cherry.stub;

import static cherry.stub.CherryApiServer.API;
import static cherry.stub.CherryApiServer.str;
import static cherry.stub.CustomersApi.byId;

import cherry.stub.CherryApiServer.Reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Part of the Cherry API stand-in: a store's inspections as the lists read them
 * (stores/{id}/inspections?status=draft|recent). Drafts are the ones not submitted (a draft or a
 * pre-draft); recent are the ones submitted within the last 120 minutes. Each comes as the app's
 * Inspection reads it: procedure, "user" (the customer), vehicle with its owner's name, phone,
 * email, state and country, and inspections_services with their measurements. Newest first.
 */
class InspectionListsApi {
    private static final String[] VEHICLE_FIELDS = {"id", "vin", "make", "model", "year", "description", "mileage",
            "license", "license_plate_state", "license_expiration_date"};

    static void register(CherryApiServer s) {
        s.route("GET", API + "stores/(\\d+)/inspections", true, call -> {
            String status = call.query.getOrDefault("status", "");
            if (!status.equals("draft") && !status.equals("recent")) {
                return Reply.message(422, "Unknown status " + status);
            }
            if (s.find("stores", call.group(1)) == null) {
                return Reply.message(404, "No such store");
            }
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement row : s.table("inspections")) {
                JsonObject inspection = row.getAsJsonObject();
                boolean submitted = str(inspection, "draft").equals("0") && !str(inspection, "pre_draft").equals("1");
                if (str(inspection, "store_id").equals(call.group(1))
                        && (status.equals("draft") ? !submitted : submitted && recent(inspection))) {
                    found.add(inspection);
                }
            }
            found.sort(Comparator.comparing((JsonObject i) -> time(str(i, "created_at"))).reversed());
            JsonArray reply = new JsonArray();
            for (JsonObject inspection : found) {
                reply.add(render(s, inspection));
            }
            return Reply.ok(reply);
        });
    }

    // submitted (last saved) within the last 120 minutes
    private static boolean recent(JsonObject inspection) {
        String saved = str(inspection, inspection.has("updated_at") ? "updated_at" : "created_at");
        OffsetDateTime now = OffsetDateTime.now();
        return !time(saved).isBefore(now.minusMinutes(120)) && !time(saved).isAfter(now);
    }

    private static OffsetDateTime time(String text) {
        return OffsetDateTime.parse(text, InspectionsApi.TIME);
    }

    private static JsonObject render(CherryApiServer s, JsonObject inspection) {
        JsonObject reply = new JsonObject();
        for (String field : new String[]{"id", "mileage", "draft", "pre_draft", "work_order_id", "created_at", "updated_at",
                "live_feed_url", "live_feed_last_share_time", "selected_pre_greet_services"}) {
            if (inspection.has(field)) {
                reply.add(field, inspection.get(field));
            }
        }
        JsonObject procedure = s.find("procedures", str(inspection, "procedure_id"));
        JsonObject aux = new JsonObject();
        for (String field : new String[]{"id", "name", "description"}) {
            aux.add(field, procedure == null ? JsonNull.INSTANCE : procedure.get(field));
        }
        reply.add("procedure", aux);

        // the customer owning the inspection's vehicle
        JsonObject customer = null;
        JsonObject vehicle = null;
        for (JsonElement row : s.table("customers")) {
            JsonObject owner = row.getAsJsonObject();
            JsonObject own = inspection.has("vehicle_id") && !inspection.get("vehicle_id").isJsonNull()
                    ? byId(owner.getAsJsonArray("vehicles"), inspection.get("vehicle_id").getAsInt()) : null;
            if (own != null) {
                customer = owner;
                vehicle = own;
            }
        }
        if (customer != null) {
            JsonObject user = new JsonObject();
            user.add("id", customer.get("id"));
            user.add("name", customer.get("full_name"));
            for (String field : new String[]{"phone", "email", "state", "country"}) {
                user.add(field, customer.get(field));
            }
            reply.add("user", user);
            JsonObject car = user.deepCopy();
            car.add("user_id", customer.get("id"));
            for (String field : VEHICLE_FIELDS) {
                car.add(field, vehicle.get(field));
            }
            reply.add("vehicle", car);
        } else {
            reply.add("vehicle", JsonNull.INSTANCE);
        }

        JsonArray services = inspection.getAsJsonArray("inspections_services").deepCopy();
        for (JsonElement service : services) {
            // every column is answered, a comment never given as null
            if (!service.getAsJsonObject().has("comment")) {
                service.getAsJsonObject().add("comment", JsonNull.INSTANCE);
            }
            JsonArray brakes = service.getAsJsonObject().getAsJsonArray("brake_measurements_attributes");
            for (JsonElement brake : brakes == null ? new JsonArray() : brakes) {
                // kept as the app sends it (1 or 0), answered as the boolean it is
                JsonObject measurement = brake.getAsJsonObject();
                measurement.addProperty("is_drum", measurement.has("is_drum") && measurement.get("is_drum").getAsInt() == 1);
            }
        }
        reply.add("inspections_services", services);
        return reply;
    }
}
