package cherry.stub;

import static cherry.stub.CherryApiServer.str;

import cherry.stub.CherryApiServer.Reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.temporal.IsoFields;

/**
 * Stand-in for TireMetrix, the DOT number (tire identification number, TIN) check, which can't be
 * had: POST /tiremetrix/ with ApiUsername, ApiPassword, Username, TIN and VIN. It checks the API
 * credentials against its own, then the TIN as 49 CFR 574.5 lays it out: plant code (2 symbols,
 * 3 in a 13-symbol TIN), size code (2), optional manufacturer's code (up to 4) and a date code of
 * week (01-53) and year; G, I, O, Q, S and Z are no TIN symbols. It answers {Success, Valid,
 * ValidationErrors, ValidationWarnings, RecallResponse: {Recalls: [{Summary}]}}, an error naming a
 * bad part as "Name: 'XX'", with the recalls of the seed's "recalls" that cover the tire.
 */
class TireMetrixApi {
    static final String API_USERNAME = "cherry-api";
    static final String API_PASSWORD = "cherry-secret";
    static final String USERNAME = "cherry-user";

    static void register(CherryApiServer s) {
        s.route("POST", "/tiremetrix/?", false, call -> {
            JsonObject body = call.json();
            JsonObject reply = new JsonObject();
            JsonArray errors = new JsonArray();
            JsonArray warnings = new JsonArray();
            JsonArray recalls = new JsonArray();
            if (!API_USERNAME.equals(str(body, "ApiUsername")) || !API_PASSWORD.equals(str(body, "ApiPassword"))
                    || !USERNAME.equals(str(body, "Username"))) {
                errors.add("Invalid API credentials");
                reply.addProperty("Success", false);
                reply.addProperty("Valid", false);
                reply.add("ValidationErrors", errors);
                reply.add("ValidationWarnings", warnings);
                return Reply.json(401, reply);
            }
            String tin = str(body, "TIN").toUpperCase().replace(" ", "");
            if (tin.startsWith("DOT")) {
                tin = tin.substring(3);
            }
            if (!tin.matches("[A-Z0-9]{8,13}")) {
                errors.add("A TIN has 8 to 13 letters and digits after DOT");
            } else {
                int plantLength = tin.length() == 13 ? 3 : 2;
                String plant = tin.substring(0, plantLength);
                String size = tin.substring(plantLength, plantLength + 2);
                String code = tin.substring(plantLength + 2, tin.length() - 4);
                String date = tin.substring(tin.length() - 4);
                check(errors, "Plant Code", plant);
                check(errors, "Size Code", size);
                if (!code.isEmpty()) {
                    check(errors, "Manufacturer's Code", code);
                }
                LocalDate now = LocalDate.now();
                int made = date.matches("\\d{4}") ? when(date) : 0;
                if (made % 100 < 1 || made % 100 > 53 || made > now.getYear() * 100 + now.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)) {
                    errors.add("Date Code: '" + date + "'");
                } else if (now.getYear() - made / 100 > 6) {
                    warnings.add("The tire was made in " + made / 100 + ", more than 6 years ago");
                }
                if (errors.size() == 0) {
                    for (JsonElement each : s.table("recalls")) {
                        JsonObject recall = each.getAsJsonObject();
                        // made from week and year "from" to "to", as date codes
                        if (plant.equals(str(recall, "plant_code")) && size.equals(str(recall, "size_code"))
                                && made >= when(str(recall, "from")) && made <= when(str(recall, "to"))) {
                            JsonObject found = new JsonObject();
                            found.add("Campaign", recall.get("campaign"));
                            found.add("Summary", recall.get("summary"));
                            recalls.add(found);
                        }
                    }
                }
            }
            reply.addProperty("Success", true);
            reply.addProperty("Valid", errors.size() == 0);
            reply.add("ValidationErrors", errors);
            reply.add("ValidationWarnings", warnings);
            JsonObject recallResponse = new JsonObject();
            recallResponse.add("Recalls", recalls);
            reply.add("RecallResponse", recallResponse);
            return Reply.ok(reply);
        });
    }

    // a date code WWYY as year * 100 + week
    private static int when(String date) {
        return (2000 + Integer.parseInt(date.substring(2))) * 100 + Integer.parseInt(date.substring(0, 2));
    }

    // the symbols G, I, O, Q, S and Z are not used in a TIN
    private static void check(JsonArray errors, String name, String part) {
        if (!part.matches("[A-HJ-NPRT-Y0-9]+")) {
            errors.add(name + ": '" + part + "'");
        }
    }
}
