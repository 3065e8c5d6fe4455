package cherry.stub;

import static cherry.stub.CherryApiServer.API;
import static cherry.stub.CherryApiServer.str;

import cherry.stub.CherryApiServer.Reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Part of the Cherry API stand-in: log in, log out, sign up, the user's stores, a store's
 * procedures and completion, and a procedure's services.
 */
class AccountsApi {
    private static final String[] USER_FIELDS = {"id", "email", "first_name", "last_name", "country", "role"};

    static void register(CherryApiServer s) {
        s.route("POST", API + "users/sign_in", false, call -> {
            JsonObject body = call.json();
            for (JsonElement row : s.table("users")) {
                JsonObject user = row.getAsJsonObject();
                if (str(user, "email").equalsIgnoreCase(str(body, "email")) && str(user, "password").equals(str(body, "password"))) {
                    JsonObject reply = publicUser(user);
                    reply.addProperty("auth_token", s.login(user));
                    reply.add("stores", ownStores(s, user));
                    return Reply.ok(reply);
                }
            }
            return Reply.message(401, "Wrong email or password");
        });
        s.route("DELETE", API + "users/sign_out", true, call -> {
            s.logout(call.token);
            return Reply.message(200, "Signed out");
        });
        s.route("POST", API + "users", false, call -> {
            JsonObject body = call.json();
            for (String field : new String[]{"first_name", "last_name", "email", "password"}) {
                if (str(body, field).trim().isEmpty()) {
                    return Reply.message(422, field + " can't be blank");
                }
            }
            for (JsonElement row : s.table("users")) {
                if (str(row.getAsJsonObject(), "email").equalsIgnoreCase(str(body, "email"))) {
                    return Reply.message(422, "Email has already been taken");
                }
            }
            JsonObject user = new JsonObject();
            for (String field : new String[]{"first_name", "last_name", "email", "password"}) {
                user.addProperty(field, str(body, field));
            }
            user.addProperty("country", "USA");
            user.addProperty("role", "user");
            user.add("store_ids", s.table("signup_store_ids").deepCopy());
            s.insert("users", user);
            return Reply.json(201, publicUser(user));
        });
        s.route("GET", API + "stores", true, call -> Reply.ok(
                "admin".equals(str(call.user, "role")) ? s.table("stores") : ownStores(s, call.user)));
        s.route("GET", API + "stores/(\\d+)/procedures", true, call -> {
            JsonArray procedures = new JsonArray();
            for (JsonElement row : s.table("procedures")) {
                JsonObject procedure = row.getAsJsonObject();
                if (contains(procedure.getAsJsonArray("store_ids"), call.group(1))) {
                    JsonObject item = new JsonObject();
                    for (String field : new String[]{"id", "name", "description", "pre_check_inspection"}) {
                        item.add(field, procedure.get(field));
                    }
                    procedures.add(item);
                }
            }
            return Reply.ok(procedures);
        });
        s.route("GET", API + "procedures/(\\d+)", true, call -> {
            JsonObject procedure = s.find("procedures", call.group(1));
            if (procedure == null) {
                return Reply.message(404, "No such procedure");
            }
            JsonObject reply = new JsonObject();
            for (String field : new String[]{"id", "name", "description", "completion_required", "allow_video"}) {
                reply.add(field, procedure.get(field));
            }
            JsonArray procedureServices = new JsonArray();
            for (JsonElement serviceId : procedure.getAsJsonArray("service_ids")) {
                JsonObject service = s.find("services", serviceId.getAsString()).deepCopy();
                if (service.has("icon")) {
                    service.addProperty("icon", s.baseUrl() + str(service, "icon"));
                }
                JsonObject item = new JsonObject();
                item.add("service", service);
                procedureServices.add(item);
            }
            reply.add("procedure_services", procedureServices);
            return Reply.ok(reply);
        });
        // The share of the store's inspections that were submitted rather than left as drafts
        s.route("GET", API + "stores/(\\d+)/completion", true, call -> {
            int total = 0;
            int submitted = 0;
            for (JsonElement row : s.table("inspections")) {
                JsonObject inspection = row.getAsJsonObject();
                if (str(inspection, "store_id").equals(call.group(1))) {
                    total++;
                    // a pre-draft (saved only to attach media) is not submitted either
                    if (str(inspection, "draft").equals("0") && !str(inspection, "pre_draft").equals("1")) {
                        submitted++;
                    }
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("completion", total == 0 ? JsonNull.INSTANCE : new JsonPrimitive(Math.round(100f * submitted / total)));
            return Reply.ok(reply);
        });
    }

    static JsonObject publicUser(JsonObject user) {
        JsonObject reply = new JsonObject();
        for (String field : USER_FIELDS) {
            reply.add(field, user.get(field));
        }
        return reply;
    }

    static JsonArray ownStores(CherryApiServer s, JsonObject user) {
        JsonArray stores = new JsonArray();
        for (JsonElement row : s.table("stores")) {
            if (contains(user.getAsJsonArray("store_ids"), str(row.getAsJsonObject(), "id"))) {
                stores.add(row);
            }
        }
        return stores;
    }

    static boolean contains(JsonArray ids, String id) {
        for (JsonElement element : ids) {
            if (element.getAsString().equals(id)) {
                return true;
            }
        }
        return false;
    }
}
