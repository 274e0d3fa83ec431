// Replacement for the app's API server, which can't be had here: login/session and the endpoints that need a session (sync, social, stars, participation, buddy locations).
package apiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

final class CommunityRoutes {
    private static final Duration TOKEN_LIFETIME = Duration.ofDays(30);
    private final Store store;

    CommunityRoutes(Store store) {
        this.store = store;
    }

    /** The answer for the call, or null when no community endpoint has its path. */
    JsonNode handle(Call c) {
        Map<String, String> p = c.params;
        if (c.is("POST", "community", "login")) return login(c.body().path("username").asText(""), c.body().path("password").asText(""));
        if (c.is("POST", "community", "logout")) return logout(c.body().path("token").asText(c.token()));
        if (c.is("GET", "token", "validation")) return authenticated(user(c), c.token());
        if (c.is("POST", "community", "resendactivationemail")) return resendActivation(c.body().path("username").asText(""));
        if (c.is("POST", "community", "*", "login")) throw new HttpError(401, "err_sso_unavailable", "Sign-in with " + c.var(0) + " is not available here");

        if (c.is("GET", "sync", "user", "content")) return Query.idListAnswer(userContent(user(c), p.getOrDefault("type", "")), p);
        if (c.is("GET", "sync", "user", "social")) return Query.idListAnswer(social(user(c), p.getOrDefault("type", "")), p);
        if (c.is("GET", "sync", "user", "profile")) return profile(user(c));
        if (c.is("GET", "sync", "user", "slice")) return Query.idListAnswer(List.of(user(c)), p);
        if (c.is("GET", "sync", "ooi", "content", "*")) return timestamps(user(c), c.idsVar(0));
        if (c.is("PUT", "user", "profile")) return updateProfile(user(c), c.bodyObject());
        if (c.is("GET", "user", "profile", "connectedaccounts")) return list(user(c).path("connectedAccounts"));
        if (c.is("GET", "user", "profile", "membership")) return membership(user(c));
        if (c.is("GET", "user", "profile", "banner")) return list(user(c).path("banners"));
        if (c.is("GET", "user", "profile", "offlinemap", "*")) return offlineMaps(user(c), c.idsVar(0));
        if (c.is("PUT", "user", "profile", "offlinemap")) return saveOfflineMap(user(c), c.bodyObject());
        if (c.is("DELETE", "user", "profile", "offlinemap", "*")) return delete(user(c), c.var(0));
        if (c.is("POST", "list", "*", "star")) return star(user(c), c.var(0), true);
        if (c.is("DELETE", "list", "*", "star")) return star(user(c), c.var(0), false);
        if (c.is("POST", "user", "follow", "*")) return relate(user(c), "_following", c.var(0), true);
        if (c.is("DELETE", "user", "unfollow", "*")) return relate(user(c), "_following", c.var(0), false);
        if (c.is("POST", "user", "block", "*")) return relate(user(c), "_blocking", c.var(0), true);
        if (c.is("DELETE", "user", "unblock", "*")) return relate(user(c), "_blocking", c.var(0), false);
        if (c.is("DELETE", "user", "removeFollowers", "*")) return relate(userById(c.var(0)), "_following", user(c).get("id").asText(), false);
        if (c.is("GET", "community", "user", "suggest")) return userSuggest(user(c), p);
        if (c.is("GET", "recently", "user", "content")) return ContentRoutes.one(Query.idListAnswer(recently(user(c), p.get("type")), p));
        if (c.is("POST", "challenge", "*", "signup")) return signup(user(c), c.var(0));
        if (c.is("DELETE", "challenge", "*", "leave")) return participate(user(c), store.get(c.var(0)), "leave", null);
        if (c.is("GET", "challenge", "*", "leaderboard")) return ContentRoutes.one(leaderboard(c.var(0), p));
        if (c.is("PUT", "challenge", "*", "checkPois")) return checkPois(user(c), c.var(0), c.body());
        if (c.is("POST", "*", "*", "participate")) return participate(user(c), store.get(c.var(1)), p.getOrDefault("action", ""), p.get("participantIds"));

        if (c.is("GET", "cms", "*", "setLogonOrg")) return setLogonOrg(c, user(c), p.getOrDefault("logonOrgId", ""));
        if (c.is("GET", "cms", "alpcms", "facility", "responsibles")) return responsibles(user(c));
        if (c.is("GET", "feed", "suggest")) return followSuggest(user(c), p);
        if (c.is("GET", "feed", "*", "*")) return feedAnswer(ownerContent(c.var(1)), p);
        if (c.is("GET", "feed", "*")) return feedAnswer(socialFeed(user(c), c.var(0)), p);
        if (c.is("GET", "*", "*", "export", "gpx")) return exportGpx(user(c), c.var(1));
        if (c.is("POST", "tour", "gpxToTrack")) {
            user(c);
            return Gpx.importTour(c.body());
        }
        if (c.is("POST", "platform", "map", "royalties", "*")) return done(royaltiesHit(user(c), c.idsVar(0)));
        if (c.is("GET", "tour", "*", "sendToConnectedAccounts")) return sendToConnectedAccounts(user(c), c.var(0));
        if (c.is("POST", "flightvideo", "*", "*")) return flightVideo(user(c), c.var(0), c.var(1), c.body());
        if (c.is("GET", "flightvideo")) return flightVideos(user(c));
        if (c.is("POST", "purchase", "*", "*")) return purchase(user(c), c.var(0));
        if (c.is("GET", "user", "recommendations", "routes")) return forYou(user(c));
        if (c.is("GET", "user", "recommendation")) return ContentRoutes.one(Query.idListAnswer(recommendations(user(c), p), p));
        if (c.is("GET", "track", "*", "relatedChallenges")) return relatedChallenges(optionalUser(c), c.var(0));

        if (c.is("POST", "pelvanix", "addlocation")) return done(addLocations(user(c), c.body()));
        if (c.is("GET", "pelvanix", "lastlocation", "*")) return locations(user(c), c.idsVar(0), true);
        if (c.is("GET", "pelvanix", "locationhistory", "*")) return locations(user(c), c.idsVar(0), false);
        if (c.is("POST", "pelvanix", "sharelink")) return shareLink(c, user(c), true);
        if (c.is("GET", "pelvanix", "sharelink")) return shareLink(c, user(c), false);
        if (c.is("GET", "link", "share", "*")) return contentShareLink(c, c.var(0));
        if (c.is("DELETE", "pelvanix", "sharelink")) return done(deleteShareLink(user(c)));
        if (c.is("GET", "pelvanix", "users", "followingMe")) return buddies(user(c), followersOf(user(c), "_buddies"));
        if (c.is("GET", "pelvanix", "users", "iFollow")) return buddies(user(c), ids(user(c), "_buddies"));
        if (c.is("POST", "pelvanix", "users", "followingMe", "*")) return addBuddyFollowers(user(c), c.idsVar(0));
        if (c.is("DELETE", "pelvanix", "users", "followingMe", "*")) return done(removeBuddyFollowers(user(c), c.idsVar(0)));
        if (c.is("DELETE", "pelvanix", "users", "iFollow", "*")) return done(unfollowBuddies(user(c), c.idsVar(0)));
        if (c.is("POST", "pelvanix", "users", "iFollow")) return done(followByShareLink(user(c), p.getOrDefault("share", "")));

        if (c.is("POST", "*", "media", "images")) return addMedia(c, user(c), c.var(0), "image", "images");
        if (c.is("POST", "media", "images")) return addMedia(c, user(c), null, "image", "images");
        if (c.is("POST", "*", "media", "documents")) return addMedia(c, user(c), c.var(0), "document", "documents");
        if (c.is("PUT", "*", "media", "images", "*")) return update(user(c), c.var(1), c.bodyObject());
        if (c.is("PUT", "media", "images", "*")) return update(user(c), c.var(0), c.bodyObject());
        if (c.is("DELETE", "*", "media", "images", "*")) return removeMedia(user(c), c.var(0), c.var(1), "images");
        if (c.is("DELETE", "media", "images", "*")) return removeMedia(user(c), null, c.var(0), "images");
        if (c.is("POST", "*")) return create(user(c), c.var(0), c.bodyObject());
        if (c.is("PUT", "*", "*")) return update(user(c), c.var(1), c.bodyObject());
        if (c.is("DELETE", "*", "*")) return delete(user(c), c.var(1));
        return null;
    }

    // ---- users and sessions ----

    private ObjectNode findUser(String name) {
        for (ObjectNode user : store.ofType("user")) {
            if (name.equalsIgnoreCase(user.path("username").asText()) || name.equalsIgnoreCase(user.path("email").asText())) return user;
        }
        return null;
    }

    ObjectNode userById(String id) {
        ObjectNode user = store.get(id);
        if (user == null || !"user".equals(user.path("type").asText())) throw new HttpError(404, "err_user_unknown", "No user " + id);
        return user;
    }

    /** [{}]: what the SDK reads as "done" where it expects a list of nothing in particular. */
    private static ArrayNode done(JsonNode ignored) {
        return Store.MAPPER.createArrayNode().add(Store.MAPPER.createObjectNode());
    }

    /** The user of the call's token, or null without one; a token that is not valid (any more) is refused. */
    private ObjectNode optionalUser(Call c) {
        return c.token() == null ? null : user(c);
    }

    /** The user of a valid token of the call, else null (for answers that only add user-specific fields). */
    ObjectNode userOrNull(Call c) {
        try {
            return optionalUser(c);
        } catch (HttpError e) {
            return null;
        }
    }

    /** Fields that depend on who asks: whether the user starred a list, the user's challenge participation. */
    void addUserFields(ObjectNode view, ObjectNode user) {
        String id = view.path("id").asText();
        switch (view.path("type").asText()) {
            case "basket" -> view.put("starredByLoggedInUser", user != null && ids(user, "_starred").contains(id));
            case "challenge" -> {
                withPoiSnippets(view);
                if (user == null) break;
                for (ObjectNode o : store.ofType("challengeParticipant")) {
                    if (owns(user, o) && id.equals(o.path("challengeId").asText())) view.set("challengeParticipant", withPoiSnippets(Store.publicView(o)));
                }
            }
            default -> {
            }
        }
    }

    /** The user whose unexpired token the call carries; 401 otherwise. */
    ObjectNode user(Call c) {
        String token = c.token();
        if (token != null) {
            for (ObjectNode user : store.ofType("user")) {
                JsonNode expiry = user.path("_tokens").path(token);
                if (expiry.isTextual() && Instant.parse(expiry.asText()).isAfter(Instant.now())) return user;
            }
        }
        throw new HttpError(401, "err_invalid_token", "A valid session token is needed");
    }

    private ObjectNode login(String name, String password) {
        ObjectNode user = findUser(name);
        // A refused login is an answer without "data": the SDK reads its code from the login answer itself.
        if (user == null || !password.equals(user.path("password").asText(null))) {
            return Store.MAPPER.createObjectNode().put("code", "err_wrong_credentials").put("i18nMsg", "Wrong user name or password");
        }
        if (!user.path("activated").asBoolean(true)) {
            return Store.MAPPER.createObjectNode().put("code", "err_account_not_activated").put("i18nMsg", "The account is not activated yet");
        }
        String token = UUID.randomUUID().toString();
        user.put("_lastAuthenticationAt", Store.now());
        return authenticated(user, token);
    }

    /** Issues (or renews) the token: {"code":"ok_100", "i18nMsg", "data":{user, userId, accountId, logonOrgId, token, tokenExpiresAt, lastAuthenticationAt}}. */
    private ObjectNode authenticated(ObjectNode user, String token) {
        String expires = Store.iso(Instant.now().plus(TOKEN_LIFETIME));
        ObjectNode tokens = user.has("_tokens") ? (ObjectNode) user.get("_tokens") : user.putObject("_tokens");
        tokens.put(token, expires);
        store.save();
        ObjectNode answer = Store.MAPPER.createObjectNode().put("code", "ok_100").put("i18nMsg", "Signed in");
        String id = user.get("id").asText();
        answer.putObject("data")
                .put("user", user.path("username").asText())
                .put("userId", id)
                .put("accountId", user.path("accountId").asText(id))
                .put("logonOrgId", logonOrgId(user))
                .put("token", token)
                .put("tokenExpiresAt", expires)
                .put("lastAuthenticationAt", user.path("_lastAuthenticationAt").asText(Store.now()));
        return answer;
    }

    /** The organisation the user acts for: the one chosen by setLogonOrg, else its own account. */
    private static String logonOrgId(JsonNode user) {
        return user.path("_logonOrgId").asText(user.path("logonOrgId").asText(user.get("id").asText()));
    }

    /** Switches to one of the user's "organizations" (or back to its own id); answers [session]. */
    private ArrayNode setLogonOrg(Call c, ObjectNode user, String orgId) {
        if (!orgId.equals(user.get("id").asText()) && !ids(user, "organizations").contains(orgId)) {
            throw new HttpError(403, "err_forbidden", "The user is no member of " + orgId);
        }
        user.put("_logonOrgId", orgId);
        store.save();
        JsonNode data = authenticated(user, c.token()).get("data");
        ObjectNode session = Store.MAPPER.createObjectNode().put("username", data.get("user").asText());
        data.fieldNames().forEachRemaining(name -> {
            if (!name.equals("user")) session.set(name, data.get(name));
        });
        return Store.MAPPER.createArrayNode().add(session);
    }

    /** Members of the organisation the user acts for. */
    private ArrayNode responsibles(ObjectNode user) {
        String org = logonOrgId(user);
        ArrayNode answer = Store.MAPPER.createArrayNode();
        for (ObjectNode other : store.ofType("user")) {
            if (ids(other, "organizations").contains(org) || other.get("id").asText().equals(org)) userSummary(answer.addObject(), other);
        }
        return answer;
    }

    private ObjectNode logout(String token) {
        for (ObjectNode user : store.ofType("user")) {
            if (user.path("_tokens").has(token)) {
                ((ObjectNode) user.get("_tokens")).remove(token);
                store.save();
                return Store.MAPPER.createObjectNode().put("code", "ok_101").put("i18nMsg", "Signed out");
            }
        }
        throw new HttpError(401, "err_invalid_token", "Unknown session token");
    }

    /** The registration page's form: creates the user, who signs in with the e-mail address and password; null when done, else what is wrong. */
    String register(JsonNode form) {
        String email = form.path("email").asText("").trim();
        String password = form.path("password").asText("");
        String first = form.path("firstName").asText("").trim();
        String last = form.path("lastName").asText("").trim();
        if (first.isEmpty() || last.isEmpty() || !email.contains("@") || password.length() < 8) {
            return "Please enter your name, an e-mail address and a password of at least 8 characters.";
        }
        if (findUser(email) != null) return "An account with this e-mail address exists already.";
        ObjectNode user = Store.MAPPER.createObjectNode().put("id", store.newId()).put("type", "user").put("username", email)
                .put("email", email).put("password", password).put("firstName", first).put("lastName", last).put("displayName", first + " " + last);
        Store.stamp(user, null);
        store.put(user);
        store.save();
        return null;
    }

    /** Keeps a password reset request of the account with the e-mail address under the page's token; false: no such account. No mail can be sent from here. */
    boolean requestPasswordReset(String email, String token) {
        ObjectNode user = findUser(email.trim());
        if (user == null || !email.contains("@")) return false;
        user.withArray("_passwordResets").addObject().put("token", token).put("requestedAt", Store.now());
        store.save();
        return true;
    }

    /** The e-mail address whose password reset request is kept under the token, else null. */
    String passwordResetEmail(String token) {
        for (ObjectNode user : store.ofType("user")) {
            for (JsonNode request : user.path("_passwordResets")) if (request.path("token").asText().equals(token)) return user.path("email").asText();
        }
        return null;
    }

    /** No mail can be sent from here; the answer says whether the account exists and still waits for activation. */
    private ObjectNode resendActivation(String name) {
        ObjectNode user = findUser(name);
        if (user == null) throw new HttpError(404, "err_user_unknown", "No account " + name);
        if (user.path("activated").asBoolean(true)) throw new HttpError(409, "err_already_activated", "The account is already activated");
        return Store.MAPPER.createObjectNode().put("code", "ok_100").put("i18nMsg", "Activation e-mail queued");
    }

    /** [{"membership"}]: the user's membership record, which only a test's own call sets; [{}] (none) otherwise. */
    private static ArrayNode membership(ObjectNode user) {
        ObjectNode answer = Store.MAPPER.createObjectNode();
        if (user.has("membership")) answer.set("membership", user.get("membership"));
        return Store.MAPPER.createArrayNode().add(answer);
    }

    /** The user's profile; its consents (consentAttributes) are those every sample user has chosen, the config of that name, until the user changes one. */
    private ObjectNode profile(ObjectNode user) {
        ObjectNode profile = Store.publicView(user);
        if (!profile.has("consentAttributes")) {
            for (ObjectNode config : store.ofType("config")) {
                if (config.path("name").asText().equals("consentAttributes")) profile.set("consentAttributes", config.get("value").deepCopy());
            }
        }
        return profile;
    }

    private ObjectNode updateProfile(ObjectNode user, ObjectNode profile) {
        profile.fieldNames().forEachRemaining(name -> {
            if (!name.equals("id") && !name.equals("type") && !name.equals("password") && !name.equals("username") && !name.equals("membership") && !name.equals("featureFlags") && !name.startsWith("_")) {
                user.set(name, profile.get(name));
            }
        });
        Store.stamp(user, null);
        store.save();
        return syncAnswer(List.of(user));
    }

    // ---- relations kept in "_" lists of the user ----

    private static List<String> ids(JsonNode owner, String field) {
        List<String> ids = new ArrayList<>();
        owner.path(field).forEach(id -> ids.add(id.asText()));
        return ids;
    }

    private static void setIds(ObjectNode owner, String field, List<String> ids) {
        ArrayNode array = owner.putArray(field);
        ids.forEach(array::add);
    }

    private List<String> followersOf(ObjectNode user, String field) {
        String id = user.get("id").asText();
        List<String> result = new ArrayList<>();
        for (ObjectNode other : store.ofType("user")) {
            if (ids(other, field).contains(id)) result.add(other.get("id").asText());
        }
        return result;
    }

    private JsonNode relate(ObjectNode user, String field, String otherId, boolean add) {
        userById(otherId);
        List<String> ids = ids(user, field);
        ids.remove(otherId);
        if (add) ids.add(otherId);
        setIds(user, field, ids);
        store.save();
        return Store.MAPPER.createObjectNode();
    }

    int starCount(String basketId) {
        int count = 0;
        for (ObjectNode user : store.ofType("user")) {
            if (ids(user, "_starred").contains(basketId)) count++;
        }
        return count;
    }

    private ObjectNode star(ObjectNode user, String basketId, boolean add) {
        if (store.get(basketId) == null) throw new HttpError(404, "err_not_found", "No list " + basketId);
        List<String> starred = ids(user, "_starred");
        starred.remove(basketId);
        if (add) starred.add(basketId);
        setIds(user, "_starred", starred);
        store.save();
        return Query.idListAnswer(objects(starred), Map.of());
    }

    private List<ObjectNode> objects(List<String> ids) {
        List<ObjectNode> result = new ArrayList<>();
        for (String id : ids) {
            ObjectNode o = store.get(id);
            if (o != null) result.add(o);
        }
        return result;
    }

    /** followers/following/blocking/blockers of the user, as user id objects. */
    List<ObjectNode> social(ObjectNode user, String type) {
        if (type.startsWith("follower")) return objects(followersOf(user, "_following"));
        if (type.startsWith("following")) return objects(ids(user, "_following"));
        if (type.startsWith("blocker")) return objects(followersOf(user, "_blocking"));
        if (type.startsWith("block")) return objects(ids(user, "_blocking"));
        throw new HttpError(400, "err_invalid_parameter", "Unknown social type " + type);
    }

    private ArrayNode userSuggest(ObjectNode me, Map<String, String> p) {
        String text = p.getOrDefault("query", "").toLowerCase();
        ArrayNode answer = Store.MAPPER.createArrayNode();
        for (ObjectNode user : store.ofType("user")) {
            if (user == me || answer.size() >= Query.intParam(p, "count", 10)) continue;
            String name = user.path("username").asText("") + " " + displayName(user);
            if (name.toLowerCase().contains(text)) {
                userSummary(answer.addObject(), user);
            }
        }
        return answer;
    }

    /** id, username, firstName, lastName and primaryImage of a user. */
    private static ObjectNode userSummary(ObjectNode target, JsonNode user) {
        target.put("id", user.get("id").asText()).put("username", user.path("username").asText())
                .put("firstName", user.path("firstName").asText(null)).put("lastName", user.path("lastName").asText(null));
        if (user.has("primaryImage")) target.set("primaryImage", user.get("primaryImage"));
        return target;
    }

    // ---- the user's own content (sync) ----

    private boolean owns(ObjectNode user, JsonNode object) {
        return user.get("id").asText().equals(Store.authorId(object));
    }

    /** The user's objects of the type (own ones and those it takes part in); "starred" and "purchase" are the user's starred lists and purchases. */
    private List<ObjectNode> userContent(ObjectNode user, String type) {
        if (type.equals("starred")) return objects(ids(user, "_starred"));
        if (type.equals("purchase")) return objects(ids(user, "purchases"));
        List<ObjectNode> result = new ArrayList<>();
        for (ObjectNode o : store.ofType(type)) {
            if (owns(user, o) || ids(o, "_participants").contains(user.get("id").asText())) result.add(o);
        }
        return result;
    }

    private List<ObjectNode> recently(ObjectNode user, String type) {
        List<ObjectNode> result = new ArrayList<>();
        for (ObjectNode o : store.all()) {
            if (owns(user, o) && !Query.NOT_CONTENT.contains(o.path("type").asText()) && (type == null || type.equals(o.path("type").asText()))) {
                result.add(o);
            }
        }
        result.sort(Comparator.comparing((ObjectNode o) -> String.valueOf(Store.lastModifiedAt(o))).reversed());
        return result;
    }

    private ObjectNode timestamps(ObjectNode user, List<String> ids) {
        return Query.idListAnswer(objects(ids), Map.of());
    }

    static ObjectNode syncAnswer(List<ObjectNode> objects) {
        ObjectNode answer = Store.MAPPER.createObjectNode();
        ArrayNode contents = answer.putArray("contents");
        objects.forEach(o -> contents.add(Store.publicView(o)));
        answer.putArray("errors");
        return answer;
    }

    private static ArrayNode list(JsonNode node) {
        ArrayNode array = Store.MAPPER.createArrayNode();
        if (node.isArray()) array.addAll((ArrayNode) node);
        return array;
    }

    /**
     * A new object of the type, authored by the user, under a new id (a client's local id is not
     * kept); it names an organisation as source only if the user belongs to it.
     */
    private ObjectNode createObject(ObjectNode user, String type, ObjectNode body) {
        ObjectNode object = body.deepCopy();
        object.put("id", store.newId());
        if (!object.hasNonNull("type")) object.put("type", type);
        object.fieldNames().forEachRemaining(name -> {
            if (name.startsWith("_")) throw new HttpError(400, "err_invalid_body", "Field " + name + " is reserved");
        });
        JsonNode source = object.path("meta").path("source");
        if (source.isObject() && !ids(user, "organizations").contains(source.path("id").asText())) ((ObjectNode) object.get("meta")).remove("source");
        if (object.path("type").asText().equals("socialgroup")) {
            // the group's creator is its first member, accepted and its admin
            ArrayNode members = object.path("participants").isArray() ? (ArrayNode) object.get("participants") : object.putArray("participants");
            ObjectNode creator = members.insertObject(0).put("id", user.get("id").asText()).put("isAccepted", true).put("isAdmin", true);
            userSummary(creator.putObject("user"), user);
        }
        Store.stamp(object, user);
        store.put(object);
        return object;
    }

    /**
     * Stand-in for the video renderer, which can't be had here: the request is kept as the user's flight video record
     * (the object, the chosen audio and options) and answered with it, as [{"id"}]; nothing is rendered.
     */
    private ArrayNode flightVideo(ObjectNode user, String ooiType, String ooiId, JsonNode options) {
        ObjectNode object = store.get(ooiId);
        if (object == null || !ooiType.equals(object.path("type").asText())) throw new HttpError(404, "err_not_found", "No " + ooiType + " " + ooiId);
        ObjectNode video = options.isObject() ? ((ObjectNode) options).deepCopy() : Store.MAPPER.createObjectNode();
        video.put("id", store.newId()).put("type", "flightVideo").put("ooiId", ooiId).put("ooiType", ooiType).put("title", object.path("title").asText());
        Store.stamp(video, user);
        store.put(video);
        store.save();
        return Store.MAPPER.createArrayNode().add(Store.MAPPER.createObjectNode().put("id", video.get("id").asText()));
    }

    /** The user's flight video records, newest last. */
    private ArrayNode flightVideos(ObjectNode user) {
        ArrayNode videos = Store.MAPPER.createArrayNode();
        for (ObjectNode video : store.ofType("flightVideo")) if (owns(user, video)) videos.add(Store.publicView(video));
        return videos;
    }

    private ObjectNode create(ObjectNode user, String type, ObjectNode body) {
        ObjectNode object = createObject(user, type, body);
        store.save();
        return syncAnswer(List.of(object));
    }

    private ObjectNode owned(ObjectNode user, String id) {
        ObjectNode object = store.get(id);
        if (object == null || "user".equals(object.path("type").asText())) throw new HttpError(404, "err_not_found", "No object " + id);
        String source = object.path("meta").path("source").path("id").asText("");
        if (!owns(user, object) && !ids(object, "_editors").contains(user.get("id").asText()) && !ids(user, "organizations").contains(source)) {
            throw new HttpError(403, "err_forbidden", "The object " + id + " belongs to another user");
        }
        return object;
    }

    /** Replaces the object's fields by the body's; id, type, author, source, createdAt and "_" fields stay. */
    private ObjectNode update(ObjectNode user, String id, ObjectNode body) {
        ObjectNode object = owned(user, id);
        ObjectNode updated = body.deepCopy();
        updated.fieldNames().forEachRemaining(name -> {
            if (name.startsWith("_")) throw new HttpError(400, "err_invalid_body", "Field " + name + " is reserved");
        });
        updated.put("id", id);
        updated.set("type", object.get("type"));
        object.fieldNames().forEachRemaining(name -> {
            if (name.startsWith("_")) updated.set(name, object.get(name));
        });
        if (Set.of("image", "document").contains(object.path("type").asText()) && updated.path("data").isTextual()) {
            updated.set("_data", updated.remove("data"));
        }
        ObjectNode meta = updated.has("meta") && updated.get("meta").isObject() ? (ObjectNode) updated.get("meta") : updated.putObject("meta");
        for (String key : List.of("author", "source")) {
            JsonNode original = object.path("meta").path(key);
            if (original.isObject()) meta.set(key, original.deepCopy());
            else meta.remove(key);
        }
        ObjectNode timestamp = meta.has("timestamp") && meta.get("timestamp").isObject() ? (ObjectNode) meta.get("timestamp") : meta.putObject("timestamp");
        timestamp.set("createdAt", object.path("meta").path("timestamp").path("createdAt"));
        Store.stamp(updated, null);
        store.put(updated);
        store.save();
        return syncAnswer(List.of(updated));
    }

    private ObjectNode delete(ObjectNode user, String id) {
        owned(user, id);
        store.remove(id);
        store.save();
        return Store.MAPPER.createObjectNode();
    }

    /**
     * Creates image/document objects from the body (one object or an array) and lists them in the
     * parent's field. Their Base64 "data" is kept aside (served by GET media/<id> and img2/<id>/...),
     * and documents get that address as "url".
     */
    private ObjectNode addMedia(Call c, ObjectNode user, String parentId, String type, String field) {
        ObjectNode parent = parentId == null ? null : owned(user, parentId);
        List<ObjectNode> created = new ArrayList<>();
        JsonNode body = c.body();
        for (JsonNode item : body.isArray() ? body : List.of(body)) {
            if (!item.isObject()) continue;
            ObjectNode media = ((ObjectNode) item).deepCopy();
            JsonNode data = media.remove("data");
            if (data != null && data.isTextual()) {
                try {
                    Base64.getMimeDecoder().decode(data.asText());
                } catch (IllegalArgumentException e) {
                    throw new HttpError(400, "err_invalid_body", "The media data is not Base64");
                }
            }
            ObjectNode object = createObject(user, type, media);
            if (data != null && data.isTextual()) {
                object.set("_data", data);
                if (type.equals("document")) object.put("url", "http://" + c.exchange.getRequestHeaders().getFirst("Host") + "/media/" + object.get("id").asText());
            }
            created.add(object);
        }
        if (parent != null) {
            ArrayNode list = parent.has(field) && parent.get(field).isArray() ? (ArrayNode) parent.get(field) : parent.putArray(field);
            created.forEach(media -> list.addObject().put("id", media.get("id").asText()));
            Store.stamp(parent, null);
        }
        store.save();
        return syncAnswer(created);
    }

    /** The stored bytes of an uploaded image or document. */
    static byte[] mediaBytes(Store store, String id) {
        ObjectNode media = store.get(id);
        if (media == null || !media.path("_data").isTextual()) throw new HttpError(404, "err_not_found", "No media data for " + id);
        return Base64.getMimeDecoder().decode(media.get("_data").asText());
    }

    private ObjectNode removeMedia(ObjectNode user, String parentId, String mediaId, String field) {
        ObjectNode media = owned(user, mediaId);
        if (parentId != null) {
            ObjectNode parent = owned(user, parentId);
            JsonNode list = parent.path(field);
            for (int i = list.size() - 1; i >= 0; i--) {
                if (mediaId.equals(list.get(i).path("id").asText())) ((ArrayNode) list).remove(i);
            }
            Store.stamp(parent, null);
        }
        store.remove(mediaId);
        store.save();
        return syncAnswer(List.of(media));
    }

    private ArrayNode offlineMaps(ObjectNode user, List<String> ids) {
        ArrayNode answer = Store.MAPPER.createArrayNode();
        for (ObjectNode map : objects(ids)) {
            if ("offlinemap".equals(map.path("type").asText()) && owns(user, map)) answer.add(Store.publicView(map));
        }
        return answer;
    }

    /** Creates the offline map under its own id, or updates it when that id exists (and is the user's); answers [map]. */
    private ArrayNode saveOfflineMap(ObjectNode user, ObjectNode map) {
        String id = map.path("id").asText(null);
        ObjectNode existing = id == null ? null : store.get(id);
        ObjectNode saved;
        if (existing != null) {
            saved = (ObjectNode) update(user, id, map).get("contents").get(0);
        } else {
            saved = createObject(user, "offlinemap", map);
            if (id != null) {
                // the app names its maps itself (create and update are the same PUT), so the id is kept
                store.remove(saved.get("id").asText());
                saved.put("id", id);
                store.put(saved);
            }
        }
        store.save();
        return Store.MAPPER.createArrayNode().add(Store.publicView(saved));
    }

    /** join/leave/request/invite/accept/reject/remove on a challenge, social group or team activity. */
    private ObjectNode participate(ObjectNode user, ObjectNode target, String action, String participantIds) {
        if (target == null) throw new HttpError(404, "err_not_found", "No such object");
        String me = user.get("id").asText();
        List<String> others = participantIds == null || participantIds.isBlank() ? List.of() : List.of(participantIds.split(","));
        List<String> participants = ids(target, "_participants");
        List<String> invited = ids(target, "_invited");
        List<String> requests = ids(target, "_requests");
        boolean manager = owns(user, target);
        switch (action) {
            case "join" -> {
                if (!participants.contains(me)) participants.add(me);
                invited.remove(me);
            }
            case "leave" -> participants.remove(me);
            case "request" -> {
                if (!requests.contains(me)) requests.add(me);
            }
            case "invite" -> others.stream().filter(id -> !invited.contains(id)).forEach(invited::add);
            case "accept", "reject" -> {
                List<String> who = others.isEmpty() ? List.of(me) : others;
                if (!others.isEmpty() && !manager) throw new HttpError(403, "err_forbidden", "Only the owner answers join requests");
                for (String id : who) {
                    boolean asked = invited.remove(id) | requests.remove(id);
                    if (asked && action.equals("accept") && !participants.contains(id)) participants.add(id);
                }
            }
            case "remove" -> {
                if (others.isEmpty()) participants.remove(me); // no participantIds: the user leaves (the app's leave)
                else if (!manager) throw new HttpError(403, "err_forbidden", "Only the owner removes participants");
                else participants.removeAll(others);
            }
            default -> throw new HttpError(400, "err_invalid_parameter", "Unknown action " + action);
        }
        setIds(target, "_participants", participants);
        setIds(target, "_invited", invited);
        setIds(target, "_requests", requests);
        target.put("participantsCount", participants.size());
        store.save();
        return Store.MAPPER.createObjectNode();
    }

    /** Content whose author (users) or source (organisations) is the owner. */
    List<ObjectNode> ownerContent(String ownerId) {
        List<ObjectNode> result = new ArrayList<>();
        for (ObjectNode o : store.all()) {
            if (!Query.NOT_CONTENT.contains(o.path("type").asText()) && !o.path("type").asText().isEmpty()
                    && (ownerId.equals(Store.authorId(o)) || ownerId.equals(o.path("meta").path("source").path("id").asText(null)))) {
                result.add(o);
            }
        }
        return result;
    }

    /** activity: own and followed users' content; notifications: others' content that refers to own content; social: both. */
    private List<ObjectNode> socialFeed(ObjectNode user, String type) {
        List<ObjectNode> result = new ArrayList<>();
        if (!type.equals("notifications")) {
            result.addAll(ownerContent(user.get("id").asText()));
            for (String followed : ids(user, "_following")) result.addAll(ownerContent(followed));
        }
        if (!type.equals("activity")) {
            List<String> own = new ArrayList<>();
            ownerContent(user.get("id").asText()).forEach(o -> own.add(o.get("id").asText()));
            for (ObjectNode o : store.all()) {
                if (owns(user, o) || result.contains(o) || Query.NOT_CONTENT.contains(o.path("type").asText())) continue;
                for (JsonNode ref : o.findValues("id")) {
                    if (ref != o.get("id") && own.contains(ref.asText())) {
                        result.add(o);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /** Newest first as feed items {"id","type":"snippetFeedItem","header","content"}, paged by count/startIndex or after lastId. */
    private ObjectNode feedAnswer(List<ObjectNode> objects, Map<String, String> p) {
        List<ObjectNode> sorted = new ArrayList<>(objects);
        sorted.sort(Comparator.comparing((ObjectNode o) -> String.valueOf(Store.lastModifiedAt(o))).reversed());
        int start = Query.intParam(p, "startIndex", 0);
        for (int i = 0; p.containsKey("lastId") && i < sorted.size(); i++) {
            if (("feed-" + sorted.get(i).get("id").asText()).equals(p.get("lastId")) || sorted.get(i).get("id").asText().equals(p.get("lastId"))) start = i + 1;
        }
        start = Math.min(start, sorted.size());
        int end = (int) Math.min(sorted.size(), (long) start + Query.intParam(p, "count", sorted.size()));
        ObjectNode answer = Store.MAPPER.createObjectNode();
        ArrayNode contents = answer.putArray("contents");
        for (ObjectNode o : sorted.subList(start, end)) {
            ObjectNode item = contents.addObject().put("id", "feed-" + o.get("id").asText()).put("type", "snippetFeedItem").put("displayType", "default");
            ObjectNode header = item.putObject("header").put("actionTitle", "published").put("actionTime", Store.lastModifiedAt(o));
            ObjectNode author = store.get(String.valueOf(Store.authorId(o)));
            if (author != null) {
                header.putObject("chronicleActor").put("id", author.get("id").asText()).put("name", displayName(author));
            }
            item.set("content", Store.publicView(o));
        }
        answer.putArray("errors");
        answer.put("numFound", sorted.size()).put("startIndex", start).put("remaining", sorted.size() - start);
        return answer;
    }

    private static String displayName(JsonNode user) {
        String name = (user.path("firstName").asText("") + " " + user.path("lastName").asText("")).trim();
        return name.isEmpty() ? user.path("username").asText() : name;
    }

    /** Users the user does not follow yet, with the most followers first, as user snippets. */
    private ArrayNode followSuggest(ObjectNode me, Map<String, String> p) {
        ArrayNode answer = Store.MAPPER.createArrayNode();
        followCandidates(me, p.getOrDefault("query", "")).stream().limit(Query.intParam(p, "count", 10))
                .forEach(u -> answer.add(Store.publicUser(u)));
        return answer;
    }

    /** Activated users other than me that I don't follow, whose name contains the text, most followed first. */
    private List<ObjectNode> followCandidates(ObjectNode me, String text) {
        List<String> following = ids(me, "_following");
        List<ObjectNode> candidates = new ArrayList<>();
        for (ObjectNode user : store.ofType("user")) {
            if (user != me && user.path("activated").asBoolean(true) && !following.contains(user.get("id").asText())
                    && displayName(user).toLowerCase().contains(text.toLowerCase())) {
                candidates.add(user);
            }
        }
        candidates.sort(Comparator.comparingInt(u -> -followersOf(u, "_following").size()));
        return candidates;
    }

    private ArrayNode exportGpx(ObjectNode user, String id) {
        ObjectNode object = store.get(id);
        if (object == null || Query.NOT_CONTENT.contains(object.path("type").asText())) throw new HttpError(404, "err_not_found", "No object " + id);
        return Gpx.export(object);
    }

    /** Counts one use of each of the user's offline maps in its "_royaltyHits". */
    private JsonNode royaltiesHit(ObjectNode user, List<String> mapIds) {
        for (ObjectNode map : objects(mapIds)) {
            if ("offlinemap".equals(map.path("type").asText()) && owns(user, map)) map.put("_royaltyHits", map.path("_royaltyHits").asInt(0) + 1);
        }
        store.save();
        return Store.MAPPER.createObjectNode();
    }

    /** Records the tour as sent to each of the user's "connectedAccounts"; fails when there is none. */
    private JsonNode sendToConnectedAccounts(ObjectNode user, String tourId) {
        if (store.get(tourId) == null) throw new HttpError(404, "err_not_found", "No tour " + tourId);
        if (user.path("connectedAccounts").isEmpty()) throw new HttpError(409, "err_no_connected_account", "No connected account to send to");
        ArrayNode sent = user.has("_sentTours") ? (ArrayNode) user.get("_sentTours") : user.putArray("_sentTours");
        sent.addObject().put("id", tourId).put("sentAt", Store.now());
        store.save();
        return Store.MAPPER.createObjectNode();
    }

    /** Store purchases can't be verified here (no billing backend), so every validation answers with an error: nothing counts as paid. */
    private ObjectNode purchase(ObjectNode user, String ooiId) {
        ObjectNode answer = Store.MAPPER.createObjectNode();
        answer.putArray("contents");
        answer.putArray("errors").addObject().put("code", "err_purchase_unverified").put("message", "Purchase of " + ooiId + " could not be verified");
        return answer;
    }

    /**
     * For "social" the users the user does not follow yet; else content of the type (default tour)
     * that is neither the user's nor joined by it, closest to the user's own content first, newest
     * otherwise.
     */
    private List<ObjectNode> recommendations(ObjectNode user, Map<String, String> p) {
        String type = p.getOrDefault("type", "tour");
        if (type.equals("social")) return followCandidates(user, "");
        List<ObjectNode> own = recently(user, null);
        double[] near = own.stream().map(Query::point).filter(Objects::nonNull).findFirst().orElse(null);
        List<ObjectNode> result = new ArrayList<>();
        for (ObjectNode o : store.ofType(type)) {
            if (!owns(user, o) && !ids(o, "_participants").contains(user.get("id").asText())) result.add(o);
        }
        Comparator<ObjectNode> order = Comparator.comparing((ObjectNode o) -> String.valueOf(Store.lastModifiedAt(o))).reversed();
        if (near != null) order = Comparator.comparingDouble((ObjectNode o) -> Query.point(o) == null ? Double.MAX_VALUE : Query.distance(near, Query.point(o))).thenComparing(order);
        result.sort(order);
        return result;
    }

    /** [{"recommendedContents":[{id}], "contentPlacements":[]}] with the recommended tours. */
    private ArrayNode forYou(ObjectNode user) {
        ObjectNode answer = Store.MAPPER.createObjectNode();
        ArrayNode contents = answer.putArray("recommendedContents");
        recommendations(user, Map.of("type", "tour")).stream().limit(20).forEach(o -> contents.addObject().put("id", o.get("id").asText()));
        answer.putArray("contentPlacements");
        return Store.MAPPER.createArrayNode().add(answer);
    }

    /** Challenges with POIs the track refers to, and (with a session) those the user joined, as objects. */
    private ArrayNode relatedChallenges(ObjectNode user, String trackId) {
        List<String> refs = new ArrayList<>();
        ObjectNode track = store.get(trackId);
        if (track != null) track.findValues("id").forEach(id -> refs.add(id.asText()));
        ArrayNode answer = Store.MAPPER.createArrayNode();
        for (ObjectNode challenge : store.ofType("challenge")) {
            boolean joined = user != null && ids(challenge, "_participants").contains(user.get("id").asText());
            boolean shared = challenge.path("goal").path("collectingPois").findValues("id").stream().anyMatch(id -> refs.contains(id.asText()));
            if (joined || shared) answer.add(Store.publicView(challenge));
        }
        return answer;
    }

    /** Signs the user up for the challenge, with a participation that has achieved nothing yet; answers the challenge as the user sees it. */
    private ObjectNode signup(ObjectNode user, String id) {
        ObjectNode challenge = store.get(id);
        participate(user, challenge, "join", null);
        participation(user, challenge);
        store.save();
        ObjectNode view = Store.publicView(challenge);
        addUserFields(view, user);
        return view;
    }

    /** The user's participation in the challenge; made when there is none: the challenge's goal, nothing achieved. */
    private ObjectNode participation(ObjectNode user, ObjectNode challenge) {
        String id = challenge.get("id").asText();
        for (ObjectNode o : store.ofType("challengeParticipant")) {
            if (owns(user, o) && id.equals(o.path("challengeId").asText())) return o;
        }
        ObjectNode created = Store.MAPPER.createObjectNode().put("type", "challengeParticipant");
        created.put("challengeId", id).put("signupDateTime", Store.now());
        if (challenge.has("goal")) created.set("goal", challenge.get("goal").deepCopy());
        created.putObject("progress").put("poisCompleted", 0).put("percentageCompleted", 0).putArray("completedPoiIds");
        ObjectNode made = createObject(user, "challengeParticipant", created);
        ((ObjectNode) made.path("meta").path("author")).put("name", displayName(user)); // the leaderboard lists the name the profile shows
        return made;
    }

    /** The view's goal with its collecting POIs ({"id"}) as the snippets of those POIs (with their points), as the platform gives them. */
    private ObjectNode withPoiSnippets(ObjectNode view) {
        JsonNode pois = view.path("goal").path("collectingPois");
        for (int i = 0; i < pois.size(); i++) {
            ObjectNode poi = store.get(pois.get(i).path("id").asText());
            if (poi != null) ((ArrayNode) pois).set(i, ContentRoutes.snippet(Store.publicView(poi)));
        }
        return view;
    }

    /**
     * Adds the POIs of the body (objects with "id") to the user's participation in the challenge:
     * the id is a participation (type challengeParticipant) of the user, or a challenge the user
     * joined, whose participation is then created. Answers the participation, its share of the
     * goal's POIs achieved as percentageCompleted.
     */
    private ObjectNode checkPois(ObjectNode user, String id, JsonNode pois) {
        ObjectNode target = store.get(id);
        if (target == null) throw new HttpError(404, "err_not_found", "No challenge participation " + id);
        ObjectNode participant = target;
        if (!"challengeParticipant".equals(target.path("type").asText())) {
            if (!ids(target, "_participants").contains(user.get("id").asText())) throw new HttpError(403, "err_forbidden", "Not signed up for " + id);
            participant = participation(user, target);
        } else if (!owns(user, participant)) {
            throw new HttpError(403, "err_forbidden", "The participation " + id + " belongs to another user");
        }
        ObjectNode progress = participant.path("progress").isObject() ? (ObjectNode) participant.get("progress") : participant.putObject("progress");
        ArrayNode achieved = progress.path("completedPoiIds").isArray() ? (ArrayNode) progress.get("completedPoiIds") : progress.putArray("completedPoiIds");
        List<String> known = new ArrayList<>();
        achieved.forEach(p -> known.add(p.asText()));
        for (JsonNode poi : pois) {
            if (poi.hasNonNull("id") && !known.contains(poi.get("id").asText())) {
                achieved.add(poi.get("id").asText());
                known.add(poi.get("id").asText());
            }
        }
        progress.put("poisCompleted", achieved.size());
        int goal = participant.path("goal").path("poiCount").asInt(participant.path("goal").path("collectingPois").size());
        if (goal > 0) progress.put("percentageCompleted", Math.min(100, achieved.size() * 100.0 / goal));
        Store.stamp(participant, null);
        store.save();
        return withPoiSnippets(Store.publicView(participant));
    }

    /** The challenge's participations, most POIs achieved first (earlier finish first on a tie), with their objects. */
    private ObjectNode leaderboard(String challengeId, Map<String, String> p) {
        List<ObjectNode> participants = new ArrayList<>();
        for (ObjectNode o : store.ofType("challengeParticipant")) {
            if (challengeId.equals(o.path("challengeId").asText())) participants.add(o);
        }
        participants.sort(Comparator.comparingInt((ObjectNode o) -> -o.path("progress").path("completedPoiIds").size())
                .thenComparing(o -> String.valueOf(Store.lastModifiedAt(o))));
        int total = participants.size();
        int start = Math.min(total, Query.intParam(p, "startIndex", 0));
        int end = (int) Math.min(total, (long) start + Query.intParam(p, "count", total));
        ObjectNode answer = syncAnswer(participants.subList(start, end));
        for (int i = 0; i < answer.get("contents").size(); i++) ((ObjectNode) answer.get("contents").get(i)).put("leaderboardPosition", start + i + 1);
        answer.put("numFound", total).put("startIndex", start).put("remaining", total - start);
        return answer;
    }

    // ---- buddy locations: a user's "_buddies" are the users whose locations the user may follow ----

    private JsonNode addLocations(ObjectNode user, JsonNode messages) {
        ArrayNode history = user.has("_locations") ? (ArrayNode) user.get("_locations") : user.putArray("_locations");
        for (JsonNode message : messages.isArray() ? messages : List.of(messages)) {
            ObjectNode copy = message.deepCopy();
            copy.put("userId", user.get("id").asText());
            if (!copy.has("receivedAt")) copy.put("receivedAt", Store.now());
            history.add(copy);
        }
        while (history.size() > 1000) history.remove(0);
        store.save();
        return Store.MAPPER.createObjectNode();
    }

    /** Location messages of the buddies I may follow, each with "buddy" and "secondsAgo" filled in. */
    private ArrayNode locations(ObjectNode me, List<String> ids, boolean lastOnly) {
        ArrayNode answer = Store.MAPPER.createArrayNode();
        List<String> allowed = ids(me, "_buddies");
        for (String id : ids) {
            if (!allowed.contains(id)) continue;
            ObjectNode sender = store.get(id);
            JsonNode history = sender.path("_locations");
            for (int i = lastOnly ? history.size() - 1 : 0; i >= 0 && i < history.size(); i++) {
                ObjectNode message = history.get(i).deepCopy();
                message.set("buddy", buddy(me, sender));
                String at = message.path("messageDateTime").asText(message.path("receivedAt").asText());
                try {
                    message.put("secondsAgo", Math.max(0, Duration.between(OffsetDateTime.parse(at).toInstant(), Instant.now()).getSeconds()));
                } catch (DateTimeParseException e) {
                    // a message without a readable time gets no age
                }
                answer.add(message);
            }
        }
        return answer;
    }

    /** The users as buddies {id, firstName, lastName, title, primaryImage, canUnfollowBuddyUser} seen by me. */
    private ArrayNode buddies(ObjectNode me, List<String> ids) {
        ArrayNode answer = Store.MAPPER.createArrayNode();
        for (ObjectNode user : objects(ids)) answer.add(buddy(me, user));
        return answer;
    }

    private ObjectNode buddy(ObjectNode me, ObjectNode user) {
        return userSummary(Store.MAPPER.createObjectNode(), user).put("title", displayName(user))
                .put("canUnfollowBuddyUser", ids(me, "_buddies").contains(user.get("id").asText()))
                .set("meta", user.has("meta") ? user.get("meta") : Store.MAPPER.createObjectNode()); // the app reads the buddy's source from it
    }

    private ArrayNode shareLink(Call c, ObjectNode user, boolean create) {
        if (create || !user.hasNonNull("_shareHash")) user.put("_shareHash", UUID.randomUUID().toString().replace("-", ""));
        store.save();
        String url = "https://showcase.example/bb/" + user.get("_shareHash").asText(); // the app's associated domain
        return Store.MAPPER.createArrayNode().add(Store.MAPPER.createObjectNode()
                .put("id", user.get("_shareHash").asText()).put("url", url).put("shortUrl", url));
    }

    /** The link under which a content object can be opened by others (its deep link over this host). */
    private ObjectNode contentShareLink(Call c, String id) {
        if (store.get(id) == null) throw new HttpError(404, "err_not_found", "No content " + id);
        String url = "http://" + c.exchange.getRequestHeaders().getFirst("Host") + "/ooi/" + id;
        return Store.MAPPER.createObjectNode().put("url", url).put("shortUrl", url);
    }

    private JsonNode deleteShareLink(ObjectNode user) {
        user.remove("_shareHash");
        store.save();
        return Store.MAPPER.createObjectNode();
    }

    private ArrayNode followByShareLink(ObjectNode me, String share) {
        String hash = share.contains("share=") ? share.substring(share.indexOf("share=") + 6) : share;
        for (ObjectNode owner : store.ofType("user")) {
            if (hash.equals(owner.path("_shareHash").asText(null))) {
                List<String> buddies = ids(me, "_buddies");
                if (!buddies.contains(owner.get("id").asText())) buddies.add(owner.get("id").asText());
                setIds(me, "_buddies", buddies);
                store.save();
                return buddies(me, List.of(owner.get("id").asText()));
            }
        }
        throw new HttpError(404, "err_not_found", "Unknown share link");
    }

    private ArrayNode addBuddyFollowers(ObjectNode me, List<String> ids) {
        for (String id : ids) {
            ObjectNode other = userById(id);
            List<String> buddies = ids(other, "_buddies");
            if (!buddies.contains(me.get("id").asText())) buddies.add(me.get("id").asText());
            setIds(other, "_buddies", buddies);
        }
        store.save();
        return buddies(me, followersOf(me, "_buddies"));
    }

    private JsonNode removeBuddyFollowers(ObjectNode me, List<String> ids) {
        for (String id : ids) {
            ObjectNode other = userById(id);
            List<String> buddies = ids(other, "_buddies");
            buddies.remove(me.get("id").asText());
            setIds(other, "_buddies", buddies);
        }
        store.save();
        return Store.MAPPER.createObjectNode();
    }

    private JsonNode unfollowBuddies(ObjectNode me, List<String> ids) {
        List<String> buddies = ids(me, "_buddies");
        buddies.removeAll(ids);
        setIds(me, "_buddies", buddies);
        store.save();
        return Store.MAPPER.createObjectNode();
    }
}
