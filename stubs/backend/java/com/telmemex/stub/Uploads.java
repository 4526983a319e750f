// Stand-in for the app's backend, for local runs and tests only (a replacement, not the real service):
// the OSS picture upload (multipart/form-data) and the files served back under /files/.
package com.telmemex.stub;

import static com.telmemex.stub.Backend.obj;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

final class Uploads {
    record File(String type, byte[] bytes) {
    }

    private record Part(String name, String fileName, String type, byte[] bytes) {
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("(?i)[; ]name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");
    private static final Pattern TYPE = Pattern.compile("(?im)^content-type:\\s*([^\\s;]+)");
    private static final int SIDE = 64;

    /** Uploaded files by "<id>/<name>", their path under /files/. */
    private final Map<String, File> files = new ConcurrentHashMap<>();
    private long nextId = 1;

    void reset() {
        files.clear();
    }

    /**
     * Stores every "file" part of POST /oss/material/{project}/uploadMaterial and answers the
     * OssResource array. The "appid" and "appsecret" parts must match the seed's ossOption.
     */
    JsonArray upload(String project, String contentType, byte[] body, JsonObject oss, String host) {
        if (!project.equals(oss.get("project").getAsString())) {
            throw new ApiError(404, "unknown project " + project);
        }
        List<Part> parts = parts(contentType, body);
        Map<String, String> fields = new HashMap<>();
        parts.stream().filter(p -> p.fileName() == null).forEach(p -> fields.put(p.name(), new String(p.bytes(), UTF_8)));
        if (!oss.get("appId").getAsString().equals(fields.get("appid"))
                || !oss.get("appSecret").getAsString().equals(fields.get("appsecret"))) {
            throw new ApiError(403, "wrong appid or appsecret");
        }
        JsonArray resources = new JsonArray();
        for (Part part : parts) {
            if (part.fileName() != null && part.name().equals("file")) {
                String id = String.valueOf(nextId++);
                String path = id + "/" + part.fileName().replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
                int length = part.bytes().length;
                files.put(path, new File(part.type(), part.bytes()));
                resources.add(obj("id", id, "url", host + "/files/" + path, "store", "memory",
                        "objType", part.type().split("/")[0], "originalName", part.fileName(), "byteLength", length,
                        "byteToStr", length < 1024 ? length + " B" : String.format(Locale.ROOT, "%.1f KB", length / 1024.0)));
            }
        }
        if (resources.size() == 0) {
            throw new ApiError(400, "no file uploaded");
        }
        return resources;
    }

    /** An uploaded file, or for any other path a small solid PNG whose colour follows the path. */
    File file(String path) {
        File stored = files.get(path);
        return stored != null ? stored : new File("image/png", png(path));
    }

    private static byte[] png(String path) {
        BufferedImage image = new BufferedImage(SIDE, SIDE, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[SIDE * SIDE];
        Arrays.fill(pixels, Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.45f, 0.9f));
        image.setRGB(0, 0, SIDE, SIDE, pixels, 0, SIDE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The parts of a multipart/form-data body; ISO-8859-1 maps bytes to chars one to one, so bytes survive. */
    private static List<Part> parts(String contentType, byte[] body) {
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            throw new ApiError(400, "multipart/form-data with a boundary expected");
        }
        List<Part> parts = new ArrayList<>();
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split >= 0 && part.length() >= split + 6) {
                String headers = new String(part.substring(0, split).getBytes(ISO_8859_1), UTF_8);
                String type = group(TYPE, headers);
                parts.add(new Part(String.valueOf(group(NAME, headers)), group(FILE_NAME, headers),
                        type == null ? "application/octet-stream" : type,
                        part.substring(split + 4, part.length() - 2).getBytes(ISO_8859_1)));
            }
        }
        return parts;
    }

    private static String group(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }
}
