package cherry.stub;

import static cherry.stub.CherryApiServer.API;
import static cherry.stub.CustomersApi.byId;

import cherry.stub.CherryApiServer.Call;
import cherry.stub.CherryApiServer.Reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Part of the Cherry API stand-in: the photo or video of a service row, a tire or a brake wheel,
 * sent as multipart form fields and an "image" or "video" file part. The file is kept in the
 * media table and served without a token at media/{id}/{file name}; the row gets that absolute
 * URL as its image_url, and the reply is {"id", "image_url"}.
 * - inspections/{id}/inspections_services adds a service row to the inspection, .../{sid} updates it.
 * - tire_measurements and brake_measurements: a new measurement waits in its own table until an
 *   inspection save names its id (InspectionsApi takes it into that service row); .../{id}
 *   updates the measurement wherever it is.
 */
class MediaApi {
    private static final String[] MEASUREMENTS = {"tire_measurements", "brake_measurements"};
    private static final Set<String> NUMBERS = Set.of("service_id", "qty", "status", "position");

    // one part of a multipart body
    static class Part {
        String name, fileName, contentType;
        byte[] data;
    }

    static void register(CherryApiServer s) {
        s.route("POST", API + "inspections/(\\d+)/inspections_services", true, call -> serviceMedia(s, call, null));
        s.route("PUT", API + "inspections/(\\d+)/inspections_services/(\\d+)", true, call -> serviceMedia(s, call, call.group(2)));
        for (String table : MEASUREMENTS) {
            String nested = table + "_attributes";
            s.route("POST", API + table, true, call -> {
                Map<String, Part> parts = parts(call);
                if (file(parts) == null) {
                    return Reply.message(422, "An image or a video is needed");
                }
                JsonObject measurement = new JsonObject();
                measurement.addProperty("id", InspectionsApi.nextId(s, nested));
                s.table(table).add(measurement);
                return Reply.ok(save(s, measurement, parts));
            });
            s.route("PUT", API + table + "/(\\d+)", true, call -> {
                Map<String, Part> parts = parts(call);
                if (file(parts) == null) {
                    return Reply.message(422, "An image or a video is needed");
                }
                int id = Integer.parseInt(call.group(1));
                JsonObject measurement = byId(s.table(table), id);
                for (JsonElement inspection : s.table("inspections")) {
                    for (JsonElement row : inspection.getAsJsonObject().getAsJsonArray("inspections_services")) {
                        JsonArray measurements = row.getAsJsonObject().getAsJsonArray(nested);
                        if (measurement == null && measurements != null) {
                            measurement = byId(measurements, id);
                        }
                    }
                }
                return measurement == null ? Reply.message(404, "No such measurement") : Reply.ok(save(s, measurement, parts));
            });
        }
        s.route("GET", "/media/(\\d+)/[^/]*", false, call -> {
            JsonObject media = s.find("media", call.group(1));
            if (media == null) {
                return Reply.message(404, "No such file");
            }
            return new Reply(200, media.get("content_type").getAsString(), Base64.getDecoder().decode(media.get("data").getAsString()));
        });
    }

    private static Reply serviceMedia(CherryApiServer s, Call call, String sid) {
        JsonObject inspection = s.find("inspections", call.group(1));
        if (inspection == null) {
            return Reply.message(404, "No such inspection");
        }
        Map<String, Part> parts = parts(call);
        if (file(parts) == null) {
            return Reply.message(422, "An image or a video is needed");
        }
        JsonArray rows = inspection.getAsJsonArray("inspections_services");
        JsonObject row;
        if (sid != null) {
            row = byId(rows, Integer.parseInt(sid));
            if (row == null) {
                return Reply.message(404, "No such service row");
            }
        } else {
            row = new JsonObject();
            row.addProperty("id", InspectionsApi.nextId(s, null));
            row.add("inspection_id", inspection.get("id"));
            for (String table : MEASUREMENTS) {
                row.add(table + "_attributes", new JsonArray());
            }
            rows.add(row);
        }
        JsonObject reply = save(s, row, parts);
        JsonObject service = s.find("services", CherryApiServer.str(row, "service_id"));
        row.addProperty("service_name", service == null ? "" : CherryApiServer.str(service, "name"));
        return Reply.ok(reply);
    }

    // the form fields into the row, the file into the media table and its URL into image_url
    private static JsonObject save(CherryApiServer s, JsonObject row, Map<String, Part> parts) {
        Part file = file(parts);
        for (Part part : parts.values()) {
            if (part.fileName == null) {
                String value = new String(part.data, StandardCharsets.UTF_8);
                if (NUMBERS.contains(part.name) && value.matches("-?\\d+")) {
                    row.addProperty(part.name, Integer.parseInt(value));
                } else {
                    row.addProperty(part.name, value);
                }
            }
        }
        JsonObject media = new JsonObject();
        media.addProperty("content_type", file.contentType == null ? "application/octet-stream" : file.contentType);
        media.addProperty("data", Base64.getEncoder().encodeToString(file.data));
        int id = s.insert("media", media);
        row.addProperty("image_url", s.baseUrl() + "media/" + id + "/" + file.fileName.replaceAll("[^A-Za-z0-9._-]", "_"));
        JsonObject reply = new JsonObject();
        reply.add("id", row.get("id"));
        reply.add("image_url", row.get("image_url"));
        return reply;
    }

    private static Part file(Map<String, Part> parts) {
        if (parts == null) {
            return null;
        }
        Part file = parts.containsKey("video") ? parts.get("video") : parts.get("image");
        return file == null || file.fileName == null ? null : file;
    }

    /**
     * The parts of a multipart/form-data body, or null when it is none: the boundary is the one
     * the (first) Content-Type header names, and the body must open with it.
     */
    static Map<String, Part> parts(Call call) {
        String body = new String(call.body, StandardCharsets.ISO_8859_1);
        String type = call.exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0 || !type.startsWith("multipart/form-data")) {
            return null;
        }
        String boundary = type.substring(at + "boundary=".length()).split(";")[0].trim();
        int eol = body.indexOf("\r\n");
        if (!body.startsWith("--" + boundary + "\r\n")) {
            return null;
        }
        Map<String, Part> parts = new HashMap<>();
        String[] chunks = body.split("\r\n--" + java.util.regex.Pattern.quote(boundary));
        chunks[0] = chunks[0].substring(eol);
        for (String chunk : chunks) {
            int end = chunk.indexOf("\r\n\r\n");
            if (chunk.startsWith("--") || end < 0) {
                continue;
            }
            Part part = new Part();
            for (String header : chunk.substring(0, end).trim().split("\r\n")) {
                String lower = header.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = param(header, "name");
                    part.fileName = param(header, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = header.substring(header.indexOf(':') + 1).trim();
                }
            }
            part.data = chunk.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1);
            parts.put(part.name, part);
        }
        return parts;
    }

    private static String param(String header, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Takes the waiting measurement with this id (uploaded before its inspection was saved) into
     * the rows of a service; null when none waits.
     */
    static JsonObject adopt(CherryApiServer s, String nested, JsonArray rows, int id) {
        JsonArray waiting = s.table(nested.replace("_attributes", ""));
        JsonObject measurement = byId(waiting, id);
        if (measurement != null) {
            waiting.remove(measurement);
            rows.add(measurement);
        }
        return measurement;
    }
}
