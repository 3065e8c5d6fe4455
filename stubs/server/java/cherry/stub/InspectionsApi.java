package cherry.stub;

import static cherry.stub.CherryApiServer.API;
import static cherry.stub.CherryApiServer.str;
import static cherry.stub.CustomersApi.byId;
import static cherry.stub.CustomersApi.copy;

import cherry.stub.CherryApiServer.Reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

/**
 * Part of the Cherry API stand-in: an inspection saved as a draft or submitted (POST, then PUT
 * with its id), with its inspections_services_attributes kept as sent: nested rows and their
 * brake and tire measurements get ids, a row sent with its id updates it and with _destroy
 * removes it; the check-in's selected_pre_greet_services_attributes are kept as
 * selected_pre_greet_services, one per pre-greet service. Also the service icons, a small PNG
 * per icon path.
 */
class InspectionsApi {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    private static final String[] FIELDS = {"store_id", "procedure_id", "vehicle_id", "mileage", "draft", "pre_draft", "work_order_id"};
    private static final String[] PRE_GREET_FIELDS = {"group_id", "pregreet_service_id", "value"};
    private static final String[] NESTED = {"brake_measurements_attributes", "tire_measurements_attributes"};

    static void register(CherryApiServer s) {
        s.route("POST", API + "inspections", true, call -> {
            JsonObject body = call.json();
            if (s.find("stores", str(body, "store_id")) == null || s.find("procedures", str(body, "procedure_id")) == null) {
                return Reply.message(422, "Unknown store or procedure");
            }
            JsonObject inspection = new JsonObject();
            inspection.add("user_id", call.user.get("id"));
            inspection.addProperty("created_at", OffsetDateTime.now().format(TIME));
            inspection.add("inspections_services", new JsonArray());
            inspection.add("selected_pre_greet_services", new JsonArray());
            int id = s.insert("inspections", inspection);
            inspection.addProperty("live_feed_url", s.baseUrl() + "live/" + id);
            return Reply.ok(save(s, inspection, body));
        });
        s.route("PUT", API + "inspections/(\\d+)", true, call -> {
            JsonObject inspection = s.find("inspections", call.group(1));
            if (inspection == null) {
                return Reply.message(404, "No such inspection");
            }
            return Reply.ok(save(s, inspection, call.json()));
        });
        s.route("GET", "/icons/(\\d+)\\.png", true, call -> {
            for (JsonElement service : s.table("services")) {
                if (str(service.getAsJsonObject(), "icon").equals("icons/" + call.group(1) + ".png")) {
                    return new Reply(200, "image/png", icon(Integer.parseInt(call.group(1))));
                }
            }
            return Reply.message(404, "No such icon");
        });
    }

    private static JsonObject save(CherryApiServer s, JsonObject inspection, JsonObject body) {
        copy(body, inspection, FIELDS);
        inspection.addProperty("updated_at", OffsetDateTime.now().format(TIME));
        // the customer is the owner of the inspection's vehicle
        for (JsonElement customer : s.table("customers")) {
            JsonArray vehicles = customer.getAsJsonObject().getAsJsonArray("vehicles");
            if (body.has("vehicle_id") && byId(vehicles, body.get("vehicle_id").getAsInt()) != null) {
                inspection.add("customer_id", customer.getAsJsonObject().get("id"));
            }
        }
        if (body.has("inspections_services_attributes")) {
            JsonArray rows = inspection.getAsJsonArray("inspections_services");
            for (JsonElement sent : body.getAsJsonArray("inspections_services_attributes")) {
                JsonObject row = merge(s, rows, sent.getAsJsonObject(), null);
                if (row != null) {
                    row.add("inspection_id", inspection.get("id"));
                    JsonObject service = s.find("services", str(row, "service_id"));
                    row.addProperty("service_name", service == null ? "" : str(service, "name"));
                    for (String nested : NESTED) {
                        JsonArray measurements = row.has(nested) ? row.getAsJsonArray(nested) : new JsonArray();
                        row.add(nested, measurements);
                        if (sent.getAsJsonObject().has(nested)) {
                            for (JsonElement measurement : sent.getAsJsonObject().getAsJsonArray(nested)) {
                                merge(s, measurements, measurement.getAsJsonObject(), nested);
                            }
                        }
                    }
                }
            }
        }
        // one choice per pre-greet service: sent again, it takes the new value
        if (body.has("selected_pre_greet_services_attributes")) {
            JsonArray choices = inspection.getAsJsonArray("selected_pre_greet_services");
            for (JsonElement sent : body.getAsJsonArray("selected_pre_greet_services_attributes")) {
                JsonObject choice = null;
                for (JsonElement kept : choices) {
                    if (str(kept.getAsJsonObject(), "pregreet_service_id").equals(str(sent.getAsJsonObject(), "pregreet_service_id"))) {
                        choice = kept.getAsJsonObject();
                    }
                }
                if (choice == null) {
                    choice = new JsonObject();
                    choice.addProperty("id", choices.size() + 1);
                    choice.add("inspection_id", inspection.get("id"));
                    choices.add(choice);
                }
                copy(sent.getAsJsonObject(), choice, PRE_GREET_FIELDS);
            }
        }
        return inspection;
    }

    /**
     * Adds the sent row (new id), updates the row with its id, or removes it on _destroy; returns
     * the kept row, or null when none is kept.
     */
    private static JsonObject merge(CherryApiServer s, JsonArray rows, JsonObject sent, String nested) {
        JsonObject row = sent.has("id") ? byId(rows, sent.get("id").getAsInt()) : null;
        if (row == null && nested != null && sent.has("id")) {
            row = MediaApi.adopt(s, nested, rows, sent.get("id").getAsInt());
        }
        if (sent.has("_destroy") && sent.get("_destroy").getAsInt() == 1) {
            rows.remove(row);
            return null;
        }
        if (row == null) {
            row = new JsonObject();
            row.addProperty("id", nextId(s, nested));
            rows.add(row);
        }
        for (String key : sent.keySet()) {
            if (!key.equals("id") && !key.equals(NESTED[0]) && !key.equals(NESTED[1])) {
                row.add(key, sent.get(key));
            }
        }
        return row;
    }

    // ids of nested rows (nested null) or of their measurements, unique over all inspections and
    // the measurements uploaded before their inspection was saved (MediaApi)
    static int nextId(CherryApiServer s, String nested) {
        int id = 1;
        for (JsonElement waiting : nested == null ? new JsonArray() : s.table(nested.replace("_attributes", ""))) {
            id = Math.max(id, waiting.getAsJsonObject().get("id").getAsInt() + 1);
        }
        for (JsonElement inspection : s.table("inspections")) {
            for (JsonElement row : inspection.getAsJsonObject().getAsJsonArray("inspections_services")) {
                JsonArray ids = new JsonArray();
                if (nested == null) {
                    ids.add(row);
                } else if (row.getAsJsonObject().has(nested)) {
                    ids = row.getAsJsonObject().getAsJsonArray(nested);
                }
                for (JsonElement each : ids) {
                    id = Math.max(id, each.getAsJsonObject().get("id").getAsInt() + 1);
                }
            }
        }
        return id;
    }

    private static byte[] icon(int seed) throws Exception {
        BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 24; x++) {
            for (int y = 0; y < 24; y++) {
                image.setRGB(x, y, Color.HSBtoRGB((seed % 12) / 12f, 0.6f, 0.8f));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
