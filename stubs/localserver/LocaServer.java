// Stands in for the app's REST server: plain HTTP on this machine, JSON over POST, data kept in memory.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LocaServer {

    private static final double UNKNOWN = 200;
    private static final long HOUR = 3600000L;

    private static class User {
        int id;
        String email, nick, pass, birth, facebookId, hash;
        int sex;
        String avatar = "";
        long createdAt = System.currentTimeMillis();
        Set<Integer> banned = new LinkedHashSet<>();
        Set<Integer> watched = new LinkedHashSet<>();
        Set<Integer> answeredInBackground = new LinkedHashSet<>();
        Map<String, String> pushTokens = new HashMap<>();
    }

    private static class Loca {
        int id, userId, type, ttl, range, minAge, maxAge, targetSex, emissions;
        String title, desc, photo1, photo2, photo3;
        double lat, lon;
        long createTm, updateTm;
    }

    private static class Message {
        String text;
        long time;
        boolean fromOwner, read;
    }

    private static class Conversation {
        int id, locaId, watcherId;
        List<Message> messages = new ArrayList<>();
    }

    private final HttpServer server;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Loca> locas = new LinkedHashMap<>();
    private final Map<Integer, Conversation> threads = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int nextId = 1;

    private LocaServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static LocaServer start(int port) {
        try {
            LocaServer s = new LocaServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new RuntimeException("Nie można uruchomić serwera na porcie " + port, e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) {
        LocaServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("LocaServer: " + s.baseUrl());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            if (path.startsWith("uploads/") && "GET".equals(ex.getRequestMethod())) {
                byte[] data = uploads.get(path.substring(8));
                if (data == null) {
                    send(ex, 404, "text/plain", "Brak pliku".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", data);
                }
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                sendJson(ex, 405, err("Dozwolona jest tylko metoda POST"));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            JSONObject out;
            try {
                out = path.equals("api_upload_photo") ? uploadPhoto(ex, body)
                        : route(path, parseBody(new String(body, StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                out = err("Nieprawidłowe dane JSON");
            } catch (Refusal r) {
                out = err(r.getMessage());
            }
            if (out == null) {
                sendJson(ex, 404, err("Nieznana ścieżka: " + path));
            } else {
                sendJson(ex, 200, out);
            }
        } catch (Exception e) {
            try {
                sendJson(ex, 500, err("Błąd serwera: " + e));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private JSONObject route(String path, JSONObject in) throws Exception {
        switch (path) {
            case "api_push_register": return pushRegister(in);
            case "request_login": return login(in);
            case "request_create_acc": return createAccount(in);
            case "request_login_facebook": return loginFacebook(in);
            case "request_change_pass": return resetPassword(in);
            case "Url_nearLoca": return nearLocas(in);
            case "ext_add": return addEditLoca(in);
            case "api_changeAvatar": return changeAvatar(in);
            case "api_user": return editUser(in);
            case "api_bannedUsers": return bannedUsers(in);
            case "get_watching_locas_url": return watching(in);
            case "get_loca_thread_url": return locaThread(in);
            case "po_loca_emission_url_url": return emission(in);
            case "send_direct_message_url": return sendDirectMessage(in);
            case "api_get_threads": return getThreads(in);
            case "api_add_message": return addMessage(in);
            case "api_get_messages": return getMessages(in);
            case "api_get_loca": return getLoca(in);
            case "api_delete_loca": return deleteLoca(in);
            case "api_my_locas": return myLocas(in);
            default: return null;
        }
    }

    private JSONObject pushRegister(JSONObject in) throws JSONException {
        User u = user(in.optString("user_hash"));
        String token = in.optString("push_registration_id", "");
        refuse(token.isEmpty(), "Brak identyfikatora rejestracji");
        u.pushTokens.put(in.optString("platform", "android"), token);
        return ok().put("response", "Zarejestrowano");
    }

    private JSONObject login(JSONObject in) throws JSONException {
        User u = byEmail(in.optString("email"));
        refuse(u == null || u.pass == null || !u.pass.equals(in.optString("pass")), "Nieprawidłowy e-mail lub hasło");
        return profile(u);
    }

    private JSONObject createAccount(JSONObject in) throws JSONException {
        String email = in.optString("email").trim();
        String nick = in.optString("nick").trim();
        String pass = in.optString("pass");
        LocalDate birth = parseDate(in.optString("date_of_birth"));
        refuse(email.isEmpty() || nick.isEmpty() || pass.isEmpty() || birth == null, "Uzupełnij e-mail, nick, hasło i datę urodzenia");
        refuse(byEmail(email) != null, "Konto z tym adresem e-mail już istnieje");
        User u = newUser(email, nick, birth, in.optInt("sex", 0));
        u.pass = pass;
        return ok().put("response", "Konto zostało utworzone, możesz się zalogować");
    }

    private JSONObject loginFacebook(JSONObject in) throws JSONException {
        String fbId = in.optString("facebook_user_id");
        refuse(fbId.isEmpty(), "Brak identyfikatora Facebook");
        User u = users.values().stream().filter(x -> fbId.equals(x.facebookId)).findFirst().orElse(null);
        if (u == null) {
            String email = in.optString("email").trim();
            u = email.isEmpty() ? null : byEmail(email);
            if (u == null) {
                String nick = in.optString("facebook_nick", in.optString("facebook_name", "")).trim();
                LocalDate birth = parseDate(in.optString("date_of_birth", "01/01/2000"));
                u = newUser(email, nick.isEmpty() ? "Facebook" : nick,
                        birth == null ? LocalDate.of(2000, 1, 1) : birth,
                        "female".equalsIgnoreCase(in.optString("sex")) ? 1 : 0);
            }
            u.facebookId = fbId;
        }
        String img = in.optString("img", "");
        if (u.avatar.isEmpty() && !img.isEmpty()) {
            u.avatar = store("avatar" + (nextId++) + ".png",
                    Base64.getMimeDecoder().decode(img));
        }
        return profile(u);
    }

    /**
     * The reply says the instructions were e-mailed, but this stub sends no e-mail and only checks
     * that some account has the address.
     */
    private JSONObject resetPassword(JSONObject in) throws JSONException {
        refuse(byEmail(in.optString("email")) == null, "Nie znaleziono konta z tym adresem e-mail");
        return ok().put("response", "Instrukcje zmiany hasła wysłano na adres e-mail");
    }

    private JSONObject editUser(JSONObject in) throws JSONException {
        User u = user(in.optString("user_hash"));
        if (in.has("new_pass")) {
            refuse(u.pass == null || !u.pass.equals(in.optString("old_pass")), "Nieprawidłowe stare hasło");
            u.pass = in.optString("new_pass");
        }
        if (in.has("date_of_birth")) {
            LocalDate birth = parseDate(in.optString("date_of_birth"));
            refuse(birth == null, "Nieprawidłowa data urodzenia");
            u.birth = birth.toString();
        }
        return ok().put("response", "Zmiany zapisane").put("user_hash", u.hash).put("avatar_url", u.avatar)
                .put("date_of_birth", u.birth);
    }

    private JSONObject changeAvatar(JSONObject in) throws JSONException {
        User u = user(in.optString("user_hash"));
        String img = in.optString("img", "");
        refuse(img.isEmpty(), "Brak obrazu");
        u.avatar = store("avatar" + (nextId++) + ".png",
                Base64.getMimeDecoder().decode(img));
        return ok().put("avatar_url", u.avatar).put("response", "Awatar zmieniony");
    }

    private JSONObject bannedUsers(JSONObject in) throws JSONException {
        User u = user(in.optString("user_hash"));
        String op = in.optString("operation_type");
        if (op.equals("list")) {
            JSONArray list = new JSONArray();
            for (int id : u.banned) {
                User b = users.get(id);
                list.put(new JSONObject().put("id", b.id).put("nick", b.nick).put("avatar_url", b.avatar));
            }
            return ok().put("bannedList", list);
        }
        if (op.equals("unlock")) {
            refuse(!u.banned.remove(in.optInt("ban_user_id", -1)), "Ten użytkownik nie jest zablokowany");
            return ok().put("response", "Użytkownik odblokowany");
        }
        if (op.equals("ban")) {
            Loca l = loca(in);
            refuse(l.userId == u.id, "Nie możesz zablokować samego siebie");
            u.banned.add(l.userId);
            return ok().put("response", "Użytkownik zablokowany");
        }
        return err("Nieznana operacja");
    }

    private JSONObject nearLocas(JSONObject in) throws JSONException {
        User u = byHash(in.optString("user_hash"));
        double lat = in.optDouble("lat", UNKNOWN);
        double lon = in.optDouble("lon", UNKNOWN);
        int maxRange = in.optInt("range", 0);
        boolean background = in.optInt("background", 0) == 1;
        JSONArray near = new JSONArray();
        JSONArray welcome = new JSONArray();
        long now = System.currentTimeMillis();
        if (lat != UNKNOWN && lon != UNKNOWN) {
            List<Loca> found = new ArrayList<>();
            for (Loca l : locas.values()) {
                double d = distance(lat, lon, l.lat, l.lon);
                boolean banned = u != null && u.banned.contains(l.userId);
                if (!expired(l) && d <= l.range && (maxRange <= 0 || d <= maxRange) && !banned) {
                    found.add(l);
                }
            }
            // A background search answers each loca once per user, so only new locas notify.
            if (background && u != null) {
                found.removeIf(l -> !u.answeredInBackground.add(l.id));
            }
            found.sort((a, b) -> Double.compare(distance(lat, lon, a.lat, a.lon), distance(lat, lon, b.lat, b.lon)));
            for (Loca l : found) {
                // A welcome loca's author joined less than 24 hours ago; a background answer keeps
                // it out of locas, so it counts only where the user's flag lets it.
                boolean isWelcome = now - users.get(l.userId).createdAt < 24 * HOUR;
                if (!isWelcome || !background) {
                    near.put(locaJson(l, u, lat, lon));
                }
                if (isWelcome) {
                    welcome.put(locaJson(l, u, lat, lon));
                }
            }
        }
        return ok().put("locas", near).put("only_welcome_locas", welcome);
    }

    private JSONObject addEditLoca(JSONObject in) throws JSONException {
        User u = user(in.optString("user_hash"));
        String title = in.optString("title").trim();
        refuse(title.isEmpty(), "Podaj tytuł loca");
        Loca l;
        long now = System.currentTimeMillis();
        if (in.has("loca_id")) {
            l = loca(in);
            refuse(l.userId != u.id, "Możesz edytować tylko swoje loca");
        } else {
            l = new Loca();
            l.id = nextId++;
            l.userId = u.id;
            l.createTm = now;
            locas.put(l.id, l);
        }
        l.title = title;
        l.desc = in.optString("desc", "");
        l.type = in.optInt("loca_type", 3);
        l.ttl = in.optInt("ttl", 24);
        l.range = in.optInt("range", 1000);
        l.lat = in.optDouble("lat", UNKNOWN);
        l.lon = in.optDouble("lon", UNKNOWN);
        l.minAge = in.optInt("min_age", 0);
        l.maxAge = in.optInt("max_age", 0);
        l.targetSex = in.optInt("target_sex", 2);
        l.photo1 = in.optString("photo1", "");
        l.photo2 = in.optString("photo2", "");
        l.photo3 = in.optString("photo3", "");
        l.updateTm = now;
        return ok().put("response", in.has("loca_id") ? "Loca zapisane" : "Loca dodane").put("id", l.id);
    }

    private JSONObject deleteLoca(JSONObject in) throws JSONException {
        User u = user(in.optString("user_hash"));
        Loca l = loca(in);
        refuse(l.userId != u.id, "Możesz usunąć tylko swoje loca");
        locas.remove(l.id);
        threads.values().removeIf(t -> t.locaId == l.id);
        for (User x : users.values()) {
            x.watched.remove(l.id);
        }
        return ok().put("response", "Loca usunięte");
    }

    private JSONObject myLocas(JSONObject in) throws JSONException {
        User u = user(in.optString("user_hash"));
        JSONArray list = new JSONArray();
        for (Loca l : locas.values()) {
            if (l.userId == u.id) {
                list.put(locaJson(l, u, UNKNOWN, UNKNOWN));
            }
        }
        return ok().put("locas", list);
    }

    private JSONObject getLoca(JSONObject in) throws JSONException {
        Loca l = loca(in);
        return ok().put("loca", locaJson(l, byHash(in.optString("user_hash")),
                in.optDouble("lat", UNKNOWN), in.optDouble("lon", UNKNOWN)));
    }

    private JSONObject watching(JSONObject in) throws JSONException {
        User u = user(in.optString("user_hash"));
        String type = in.optString("type");
        if (type.equals("list")) {
            JSONArray list = new JSONArray();
            for (int id : u.watched) {
                list.put(locaJson(locas.get(id), u, UNKNOWN, UNKNOWN));
            }
            return ok().put("locas", list);
        }
        Loca l = loca(in);
        if (type.equals("add")) {
            u.watched.add(l.id);
            return ok().put("response", "Obserwujesz loca");
        }
        if (type.equals("delete")) {
            u.watched.remove(l.id);
            return ok().put("response", "Nie obserwujesz już loca");
        }
        return err("Nieznana operacja");
    }

    private JSONObject emission(JSONObject in) throws JSONException {
        Loca l = loca(in);
        l.emissions++;
        return ok().put("emissions", l.emissions);
    }

    private JSONObject locaThread(JSONObject in) throws JSONException {
        User u = byHash(in.optString("user_hash"));
        Loca l = loca(in);
        JSONObject loca = locaJson(l, u, in.optDouble("lat", UNKNOWN), in.optDouble("lon", UNKNOWN));
        JSONArray messages = new JSONArray();
        Conversation t = u == null ? null : threadOf(l.id, u.id);
        if (t != null) {
            for (Message m : t.messages) {
                messages.put(messageJson(t, m));
                if (m.fromOwner) {
                    m.read = true;
                }
            }
        }
        return ok().put("loca", loca.put("messages", messages));
    }

    private JSONObject sendDirectMessage(JSONObject in) throws JSONException {
        User u = user(in.optString("sender_hash"));
        Loca l = loca(in);
        refuse(l.userId == u.id, "Nie możesz pisać do siebie");
        refuse(users.get(l.userId).banned.contains(u.id), "Autor loca zablokował Cię");
        String msg = in.optString("msg").trim();
        refuse(msg.isEmpty(), "Wiadomość jest pusta");
        Conversation t = threadOf(l.id, u.id);
        if (t == null) {
            t = new Conversation();
            t.id = nextId++;
            t.locaId = l.id;
            t.watcherId = u.id;
            threads.put(t.id, t);
        }
        Message m = addTo(t, msg, false);
        u.watched.add(l.id);
        return ok().put("response", "Wiadomość wysłana").put("create_tm", format(m.time)).put("thread_id", t.id);
    }

    private JSONObject getThreads(JSONObject in) throws JSONException {
        User u = user(in.optString("user_hash"));
        Loca l = loca(in);
        refuse(l.userId != u.id, "To nie jest Twoje loca");
        JSONArray list = new JSONArray();
        for (Conversation t : threads.values()) {
            if (t.locaId == l.id) {
                JSONObject o = personJson(new JSONObject(), users.get(t.watcherId));
                list.put(o.put("unread", unread(t, true)).put("id", t.id));
            }
        }
        return ok().put("threads", list);
    }

    private JSONObject addMessage(JSONObject in) throws JSONException {
        User u = user(in.optString("sender_hash"));
        String msg = in.optString("msg").trim();
        refuse(msg.isEmpty(), "Wiadomość jest pusta");
        List<Conversation> targets = new ArrayList<>();
        for (String part : in.optString("thread_id").split(",")) {
            Conversation t;
            try {
                t = threads.get(Integer.parseInt(part.trim()));
            } catch (NumberFormatException e) {
                t = null;
            }
            refuse(t == null || (locas.get(t.locaId).userId != u.id && t.watcherId != u.id), "Nie znaleziono wątku " + part.trim());
            targets.add(t);
        }
        long time = 0;
        for (Conversation t : targets) {
            time = addTo(t, msg, locas.get(t.locaId).userId == u.id).time;
        }
        return ok().put("response", targets.size() > 1 ? "Wiadomości wysłane" : "Wiadomość wysłana")
                .put("create_tm", format(time));
    }

    private JSONObject getMessages(JSONObject in) throws JSONException {
        User u = user(in.optString("user_hash"));
        Conversation t = threads.get(in.optInt("thread_id", -1));
        refuse(t == null, "Nie znaleziono wątku");
        boolean owner = locas.get(t.locaId).userId == u.id;
        refuse(!owner && t.watcherId != u.id, "To nie jest Twoja rozmowa");
        JSONArray list = new JSONArray();
        for (Message m : t.messages) {
            list.put(messageJson(t, m));
            if (m.fromOwner != owner) {
                m.read = true;
            }
        }
        return ok().put("thread", list);
    }

    private static class Refusal extends RuntimeException {
        Refusal(String text) {
            super(text);
        }
    }

    private static void refuse(boolean when, String text) {
        if (when) {
            throw new Refusal(text);
        }
    }

    private JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "OK");
    }

    private static JSONObject err(String text) {
        try {
            return new JSONObject().put("status", "ERROR").put("response", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject profile(User u) throws JSONException {
        return ok().put("user_hash", u.hash).put("nick", u.nick).put("avatar_url", u.avatar)
                .put("age", age(u)).put("sex", u.sex).put("date_of_birth", u.birth);
    }

    private JSONObject personJson(JSONObject o, User u) throws JSONException {
        return o.put("nick", u.nick).put("sex", u.sex).put("age", age(u)).put("avatar_url", u.avatar);
    }

    private JSONObject locaJson(Loca l, User caller, double lat, double lon) throws JSONException {
        int unread = 0;
        if (caller != null) {
            for (Conversation t : threads.values()) {
                if (t.locaId == l.id && (l.userId == caller.id || t.watcherId == caller.id)) {
                    unread += unread(t, l.userId == caller.id);
                }
            }
        }
        boolean known = lat != UNKNOWN && lon != UNKNOWN;
        // Every key is sent: the app reads ttl/create_tm and range..target_sex as runs that stop at a gap.
        return new JSONObject().put("id", l.id).put("title", l.title).put("desc", l.desc)
                .put("loca_type", l.type).put("user_id", l.userId)
                .put("ttl", l.ttl).put("create_tm", format(l.createTm))
                .put("range", l.range).put("lat", l.lat).put("lon", l.lon).put("min_age", l.minAge)
                .put("max_age", l.maxAge).put("update_tm", format(l.updateTm)).put("target_sex", l.targetSex)
                .put("unread", unread).put("favorites", caller != null && caller.watched.contains(l.id) ? 1 : 0)
                .put("emissions", l.emissions).put("dist", known ? distance(lat, lon, l.lat, l.lon) : -1)
                .put("photo1", l.photo1).put("photo2", l.photo2).put("photo3", l.photo3)
                .put("person", personJson(new JSONObject(), users.get(l.userId)));
    }

    private JSONObject messageJson(Conversation t, Message m) throws JSONException {
        User writer = users.get(m.fromOwner ? locas.get(t.locaId).userId : t.watcherId);
        JSONObject o = new JSONObject().put("msg", m.text).put("create_tm", format(m.time))
                .put("type", m.fromOwner ? 1 : 0);
        return personJson(o, writer);
    }

    private User newUser(String email, String nick, LocalDate birth, int sex) {
        User u = new User();
        u.id = nextId++;
        u.email = email;
        u.nick = nick;
        u.birth = birth.toString();
        u.sex = sex;
        u.hash = UUID.randomUUID().toString().replace("-", "");
        users.put(u.id, u);
        return u;
    }

    private User user(String hash) {
        User u = byHash(hash);
        refuse(u == null, "Nieznany użytkownik");
        return u;
    }

    private Loca loca(JSONObject in) {
        Loca l = locas.get(in.optInt("loca_id", -1));
        refuse(l == null, "Loca nie istnieje");
        return l;
    }

    private User byHash(String hash) {
        return users.values().stream().filter(u -> u.hash.equals(hash)).findFirst().orElse(null);
    }

    private User byEmail(String email) {
        return users.values().stream().filter(u -> !u.email.isEmpty() && u.email.equalsIgnoreCase(email.trim()))
                .findFirst().orElse(null);
    }

    private Conversation threadOf(int locaId, int watcherId) {
        return threads.values().stream().filter(t -> t.locaId == locaId && t.watcherId == watcherId)
                .findFirst().orElse(null);
    }

    private Message addTo(Conversation t, String text, boolean fromOwner) {
        Message m = new Message();
        m.text = text;
        m.time = System.currentTimeMillis();
        m.fromOwner = fromOwner;
        t.messages.add(m);
        return m;
    }

    /** Messages in t that the owner (forOwner) or the watcher has not read yet. */
    private int unread(Conversation t, boolean forOwner) {
        return (int) t.messages.stream().filter(m -> m.fromOwner != forOwner && !m.read).count();
    }

    private boolean expired(Loca l) {
        return System.currentTimeMillis() > l.createTm + l.ttl * HOUR;
    }

    private static int age(User u) {
        return Period.between(LocalDate.parse(u.birth), LocalDate.now()).getYears();
    }

    private static LocalDate parseDate(String s) {
        for (String p : new String[] {"yyyy-M-d", "M/d/yyyy", "d/M/yyyy"}) {
            try {
                return LocalDate.parse(s.trim(), DateTimeFormatter.ofPattern(p));
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private String store(String name, byte[] data) {
        uploads.put(name, data);
        return baseUrl() + "uploads/" + name;
    }

    private static JSONObject parseBody(String body) throws JSONException {
        Object value = new JSONTokener(body.isEmpty() ? "{}" : body).nextValue();
        if (!(value instanceof JSONObject)) {
            throw new JSONException("Not an object");
        }
        return (JSONObject) value;
    }

    /** Multipart/form-data with one part named "file"; the user comes from ?user_hash=. */
    private JSONObject uploadPhoto(HttpExchange ex, byte[] body) throws Exception {
        String hash = null;
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("user_hash=")) {
                hash = URLDecoder.decode(pair.substring(10), "UTF-8");
            }
        }
        User u = user(hash);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        refuse(b < 0, "Oczekiwano multipart/form-data");
        // ISO-8859-1 maps each byte to one char, so the file bytes survive the round trip.
        String delim = "--" + type.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(delim))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd > 0 && part.substring(0, headEnd).contains("name=\"file\"") && part.endsWith("\r\n")) {
                byte[] data = part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                refuse(data.length == 0, "Pusty plik");
                String ext = part.substring(0, headEnd).toLowerCase().contains(".png\"") ? ".png" : ".jpg";
                return ok().put("response", store("photo" + (nextId++) + ext, data));
            }
        }
        return err("Brak pliku w części \"file\"");
    }

    private static void sendJson(HttpExchange ex, int code, JSONObject o) throws IOException {
        send(ex, code, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }
}
