package cherry.stub;

import static cherry.stub.CherryApiServer.API;
import static cherry.stub.CherryApiServer.str;

import cherry.stub.CherryApiServer.Reply;

import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Part of the Cherry API stand-in, in place of sending texts and e-mails: sharing an inspection's
 * live feed (inspections/{id}/share_live_feed_by_text {store_id, phone_number} and
 * share_live_feed_by_email {store_id, email}) records in the "shares" table what would be sent to
 * whom, and the time of the last share (Mountain Time) on the inspection.
 */
class SharesApi {
    static void register(CherryApiServer s) {
        for (String by : new String[]{"text", "email"}) {
            String key = by.equals("text") ? "phone_number" : "email";
            s.route("POST", API + "inspections/(\\d+)/share_live_feed_by_" + by, true, call -> {
                JsonObject inspection = s.find("inspections", call.group(1));
                if (inspection == null || !inspection.has("live_feed_url")) {
                    return Reply.message(404, "No live feed for this inspection");
                }
                JsonObject body = call.json();
                if (str(body, key).trim().isEmpty()) {
                    return Reply.message(422, key + " can't be blank");
                }
                JsonObject share = new JsonObject();
                share.add("inspection_id", inspection.get("id"));
                share.add("store_id", body.get("store_id"));
                share.addProperty("by", by);
                share.addProperty("to", str(body, key));
                share.addProperty("message", "Your vehicle's inspection, live: " + str(inspection, "live_feed_url"));
                share.addProperty("created_at", OffsetDateTime.now().format(InspectionsApi.TIME));
                s.insert("shares", share);
                inspection.addProperty("live_feed_last_share_time",
                        OffsetDateTime.now(ZoneId.of("America/Denver")).format(DateTimeFormatter.ofPattern("h:mm a", Locale.US)));
                return Reply.message(200, "Live feed sent");
            });
        }
    }
}
