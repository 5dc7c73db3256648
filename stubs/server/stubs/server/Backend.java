/*
 * Stands in for the app's backend (the JSON-RPC services behind TXTRServer): the state loaded from
 * backend.json, kept in memory, and every RPC method the connector calls. Sign-in by an outside
 * service, payment and DRM are stand-ins: any external token is accepted as an external user,
 * payment answers unpaid unless a test marks a basket paid, and books are served without DRM.
 */
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Backend {

    static final String RECURRING_FORM = "com.bookpac.server.shop.payment.paymentform.recurring";
    static final String SHOP_SETTINGS_PREFIX = "com.bookpac.user.settings.shop.";

    /** A JSON-RPC error: reaktorErrorCode is one of the client's TxtrException.ErrorCode names. */
    static class RpcError extends Exception {
        final String code;

        RpcError(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static class Book {
        String id, format, state;
        JSONObject attributes;
        List<String> categories = new ArrayList<>(), natures = new ArrayList<>();
        byte[] bytes;
    }

    /** A user's own copy of a book (or of an uploaded file): the documents of the library. */
    static class Copy {
        String id;
        Book book;
        User owner;
        boolean deleted;
        Map<String, String> properties = new LinkedHashMap<>();
    }

    static class User {
        long id;
        String name, email, pendingEmail, sha1, nature, external, payment, bluetoothId, pairingId;
        long pairingTime, lockedUntil, passwordExpires, emailDeadline;
        int failures;
        boolean verified, disabled;
        Map<String, String> settings = new LinkedHashMap<>();
        List<Copy> copies = new ArrayList<>();
        List<Book> preorders = new ArrayList<>();
    }

    static class Basket {
        String id;
        User user;
        boolean validation, paid;
        List<Book> items = new ArrayList<>();
        JSONObject voucher;
    }

    final String base;
    final String company;
    final Map<String, JSONObject> natures = new LinkedHashMap<>();
    final Map<String, JSONObject> categories = new LinkedHashMap<>();
    final Map<String, Book> books = new LinkedHashMap<>();
    final Map<String, JSONObject> channels = new LinkedHashMap<>();
    final Map<String, JSONObject> vouchers = new HashMap<>();
    final List<User> users = new ArrayList<>();
    final List<JSONObject> feed = new ArrayList<>();
    final Map<String, User> sessions = new HashMap<>();
    final Map<String, String> anonymous = new HashMap<>();
    final Map<String, Copy> copies = new HashMap<>();
    final Map<String, Basket> baskets = new HashMap<>();
    final List<String> passwordResets = new ArrayList<>();
    final List<String> events = new ArrayList<>();
    /** Ids carry no 0: a document id is made of the app's id letters and digits 1-9 only. */
    int nextId = 2111;
    long nextUserId = 1;

    Backend(File data, String base) throws IOException, JSONException {
        this.base = base;
        JSONObject json = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        company = json.getString("company");
        for (JSONObject n : objects(json, "natures")) {
            natures.put(n.getString("name"), n);
        }
        for (JSONObject c : objects(json, "categories")) {
            categories.put(c.getString("id"), c);
        }
        for (JSONObject b : objects(json, "books")) {
            Book book = new Book();
            book.id = b.getString("id");
            book.format = b.getString("format");
            book.state = b.optString("state", "RELEASED");
            book.attributes = b.getJSONObject("attributes");
            book.categories = strings(b.optJSONArray("categories"));
            book.natures = strings(b.optJSONArray("natures"));
            if (b.has("file")) {
                File file = new File(data.getParentFile(), b.getString("file"));
                book.bytes = Files.readAllBytes(file.toPath());
            }
            books.put(book.id, book);
        }
        for (JSONObject c : objects(json, "channels")) {
            channels.put(c.getString("id"), c);
        }
        for (JSONObject v : objects(json, "vouchers")) {
            vouchers.put(v.getString("code"), v);
        }
        for (JSONObject u : objects(json, "users")) {
            User user = addUser(u.getString("userName"), u.getString("email"), u.getString("passwordSha1"),
                    u.getString("nature"), u.optJSONObject("settings"));
            user.verified = true;
            for (String id : strings(u.optJSONArray("books"))) {
                addCopy(user, books.get(id));
            }
            for (String id : strings(u.optJSONArray("preorders"))) {
                user.preorders.add(books.get(id));
            }
        }
        feed.addAll(objects(json, "feed"));
        feed.sort(Comparator.comparing((JSONObject e) -> e.optString("time")).reversed());
    }

    // ---------------------------------------------------------------- dispatch

    synchronized Object call(String method, JSONArray p) throws RpcError, JSONException {
        switch (method) {
        // authentication and account
        case "WSReaktorMgmt.getCompany": return getCompany(str(p, 0));
        case "WSAuth.authenticateAnonymousUser": return authenticateAnonymous(str(p, 0));
        case "WSAuth.authenticate": return authenticate(str(p, 0), str(p, 1), str(p, 2));
        case "WSAuth.authenticateWithExternalCredentials": return authenticateExternal(str(p, 0), str(p, 1), p.optJSONObject(2));
        case "WSAuth.deAuthenticate": sessions.remove(str(p, 0)); anonymous.remove(str(p, 0)); return null;
        case "WSUserMgmt.createUserWithSettings": return createUser(str(p, 0), str(p, 1), str(p, 2), p.optJSONObject(3), str(p, 4));
        case "WSUserMgmt.requestPasswordResetByNature": return requestPasswordReset(str(p, 0), str(p, 1));
        case "WSUserMgmt.getUser": return userJson(user(str(p, 0)));
        case "WSUserMgmt.getUserSettings": return settings(user(str(p, 0)));
        case "WSUserMgmt.changeUserSettingsWithValidation": return changeSettings(user(str(p, 0)), p.optJSONObject(1));
        case "WSUserMgmt.changeUserPassword": return changePassword(user(str(p, 0)), str(p, 1), str(p, 2));
        case "WSUserMgmt.changeUserEmail": return changeEmail(user(str(p, 0)), str(p, 1), str(p, 2));
        case "WSUserMgmt.requestEmailVerification": return requestEmailVerification(user(str(p, 0)));
        case "WSUserMgmt.requestUserEmailVerification": return requestUserEmailVerification(p.optLong(0), str(p, 1), null, str(p, 2));
        case "WSUserMgmt.requestUserEmailVerificationWithExternalCredentials":
            return requestUserEmailVerification(p.optLong(0), null, external(str(p, 1), p.optJSONObject(2)), str(p, 3));
        case "WSUserMgmt.clearUserData": return clearUserData(user(str(p, 0)), p.optJSONArray(1));
        case "WSUserMgmt.deactivateUser": return removeUser(user(str(p, 0)), str(p, 1), false);
        case "WSUserMgmt.deleteUserAccount": return removeUser(user(str(p, 0)), str(p, 1), true);
        // library
        case "WSListMgmt.getSpecialList": return specialList(user(str(p, 0)), str(p, 1));
        case "WSListMgmt.getListsForUser": return new JSONArray().put(inbox(user(str(p, 0))));
        case "WSDocMgmt.getDocumentsInList": return documentsInList(user(str(p, 0)), str(p, 1), p.optInt(2), p.optInt(3, -1));
        case "WSDocMgmt.getDocument": return document(str(p, 0), str(p, 1));
        case "WSDocMgmt.changeDocumentUserProperties": return changeProperties(user(str(p, 0)), str(p, 1), p.optJSONObject(3));
        case "WSDocMgmt.removeDocuments": return removeDocuments(user(str(p, 0)), p.optJSONArray(1));
        case "WSListMgmt.removeDocumentsFromList": ownList(user(str(p, 0)), str(p, 1)); return removeDocuments(user(str(p, 0)), p.optJSONArray(2));
        case "WSListMgmt.mergeDocumentsIntoList": return mergeDocuments(user(str(p, 0)), str(p, 1), p.optJSONArray(2));
        // catalogue and store
        case "WSDocMgmt.getCatalogDocumentID": return catalogDocumentId(str(p, 1));
        case "WSDocMgmt.getDocumentsRelatedToDocument": return related(str(p, 0), str(p, 1), p.optInt(3, 5));
        case "WSContentCategoryMgmt.getCatalogContentCategoryRootsForUser": return categoryLists(str(p, 0), null);
        case "WSContentCategoryMgmt.getChildren": return categoryLists(str(p, 0), category(str(p, 1)));
        case "WSDocMgmt.getDocumentsInContentCategory":
            return documents(page(inCategory(visibleBooks(str(p, 0)), category(str(p, 1)), p.optBoolean(2)), p.optInt(5), p.optInt(6, -1)));
        case "WSFeaturedContentMgmt.getContentPresentationByID": return channel(str(p, 1), natures.containsKey(str(p, 2)) ? str(p, 2) : null);
        case "WSFeaturedContentMgmt.getContentPresentationDocuments": return channelDocuments(str(p, 0), str(p, 2), p.optInt(3), p.optInt(4, -1), str(p, 5));
        case "WSDocMgmt.getDocumentsFeaturedAs": return channelDocuments(str(p, 0), str(p, 1), p.optInt(2), p.optInt(3, -1), null);
        case "WSShopMgmt.getPreOrderList": return preorders(str(p, 0));
        case "WSSearchDocument.searchDocuments": return search(str(p, 0), str(p, 1), p.optInt(3), p.optInt(4, 15), str(p, 5), p.optBoolean(6));
        // basket and payment
        case "WSShopMgmt.getNewBasket": return basketJson(newBasket(user(str(p, 0)), false));
        case "WSShopMgmt.getValidationBasket": return basketJson(newBasket(user(str(p, 0)), true));
        case "WSShopMgmt.getBasket": return basketJson(basket(user(str(p, 0)), str(p, 1)));
        case "WSDocMgmt.changeDocumentBasketPosition": return changeBasket(basket(user(str(p, 0)), str(p, 1)), str(p, 2), p.optInt(3, 1));
        case "WSShopMgmt.checkoutBasket": return checkout(basket(user(str(p, 0)), str(p, 1)));
        case "WSVoucherMgmt.addVoucherToBasket": return addVoucher(basket(user(str(p, 0)), str(p, 2)), str(p, 1));
        case "WSVoucherMgmt.removeVoucherFromBasket": return removeVoucher(basket(user(str(p, 0)), str(p, 2)), str(p, 1));
        // feed, analytics, device pairing
        case "WSTimelineMgmt.getTimeline": return timeline(null, false, p.optInt(1, 10));
        case "WSTimelineMgmt.getTimelineOlderThan": return timeline(str(p, 1), true, p.optInt(2, 10));
        case "WSTimelineMgmt.getTimelineNewerThan": return timeline(str(p, 1), false, p.optInt(2, 10));
        case "WSAnalyticsMgmt.reportEvent": events.add(str(p, 1) + " " + p.optJSONObject(2)); return null;
        case "WSDeviceMgmt.getBeaglePairing": return beaglePairing(user(str(p, 0)));
        case "WSDeviceMgmt.pairBeagle": return pairBeagle(user(str(p, 0)), str(p, 1), str(p, 2));
        case "WSDeviceMgmt.unpairBeagle": user(str(p, 0)).bluetoothId = null; return null;
        default: throw new RpcError("ILLEGAL_CALL", "Unknown method " + method);
        }
    }

    // ---------------------------------------------------------------- authentication and account

    Object getCompany(String name) throws RpcError, JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject n : natures.values()) {
            if (n.getString("name").startsWith(name + ".")) {
                JSONObject nature = new JSONObject(n.toString());
                nature.put("shopUrl", base + n.getString("shopUrl"));
                nature.put("vendorIdEnabled", false);
                nature.put("availableInMultistoreApp", true);
                list.put(nature);
            }
        }
        if (list.length() == 0) {
            throw new RpcError("UNKNOWN_ENTITY_ERROR", "Unknown company " + name);
        }
        return new JSONObject().put("name", name).put("natures", list);
    }

    Object authenticateAnonymous(String nature) throws JSONException {
        if (!natures.containsKey(nature)) {
            return new JSONObject().put("resultCode", "FAILURE");
        }
        String token = "anon-" + UUID.randomUUID();
        anonymous.put(token, nature);
        return new JSONObject().put("token", token).put("resultCode", "SUCCESS");
    }

    Object authenticate(String name, String sha1, String nature) throws JSONException {
        User user = findUser(name);
        if (user == null || user.disabled || user.sha1 == null || !user.nature.equals(nature)) {
            return new JSONObject().put("resultCode", "FAILURE");
        }
        long now = System.currentTimeMillis();
        if (user.lockedUntil > now) {
            return new JSONObject().put("resultCode", "LOCKEDOUT");
        }
        if (!user.sha1.equalsIgnoreCase(sha1)) {
            JSONObject n = natures.get(user.nature);
            if (++user.failures >= n.optInt("loginAttemptsBeforeLockout", Integer.MAX_VALUE)) {
                user.failures = 0;
                user.lockedUntil = now + n.optLong("lockoutPeriodMinutes") * 60000L;
                return new JSONObject().put("resultCode", "LOCKEDOUT");
            }
            return new JSONObject().put("resultCode", "FAILURE");
        }
        user.failures = 0;
        return session(user);
    }

    Object authenticateExternal(String nature, String service, JSONObject credentials) throws JSONException {
        String key = external(service, credentials);
        if (key == null || !natures.containsKey(nature)) {
            return new JSONObject().put("resultCode", "FAILURE");
        }
        for (User u : users) {
            if (key.equals(u.external) && u.nature.equals(nature)) {
                return session(u);
            }
        }
        User user = addUser(key, null, null, nature, null);
        user.external = key;
        return session(user);
    }

    /**
     * "SERVICE:id" (the app reads the part before the colon as the account's namespace) for
     * credentials that carry both an id and a token or auth code, else null.
     */
    static String external(String service, JSONObject c) {
        if (service == null || c == null) {
            return null;
        }
        String id = c.optString("facebookUserID", c.optString("customerID", ""));
        String secret = c.optString("facebookAccessToken", c.optString("authCode", ""));
        return id.isEmpty() || secret.isEmpty() ? null : service.toUpperCase(Locale.ROOT) + ":" + id;
    }

    JSONObject session(User user) throws JSONException {
        String token = "tok-" + UUID.randomUUID();
        sessions.put(token, user);
        JSONObject u = new JSONObject().put("userName", user.name).put("userID", user.id)
                .put("settings", new JSONObject(user.settings));
        if (user.email != null) {
            u.put("EMail", user.email);
        }
        if (user.pendingEmail != null) {
            u.put("pendingVerificationEmail", user.pendingEmail);
        }
        return new JSONObject().put("token", token).put("resultCode", "SUCCESS").put("user", u).put("flags", new JSONArray());
    }

    Object createUser(String name, String email, String sha1, JSONObject settings, String nature) throws RpcError, JSONException {
        if (!natures.containsKey(nature)) {
            throw new RpcError("ILLEGAL_ARGUMENT_ERROR", "Unknown nature " + nature);
        }
        String result;
        if (name == null || name.length() < 3) {
            result = "USERNAME_TOO_SHORT";
        } else if (name.length() > 100) {
            result = "USERNAME_TOO_LONG";
        } else if (!Character.isLetterOrDigit(name.charAt(0))) {
            result = "USERNAME_STARTS_WITH_INVALID_CHARACTER";
        } else if (!name.matches("[\\w.@+-]+")) {
            result = "USERNAME_CONTAINS_INVALID_CHARACTERS";
        } else if (findUser(name) != null || (email != null && findUser(email) != null)) {
            result = "USERNAME_IN_USE";
        } else if (sha1 == null || !sha1.matches("[0-9a-fA-F]{40}")) {
            result = "PASSWORD_INVALID";
        } else {
            addUser(name, email, sha1.toLowerCase(Locale.ROOT), nature, settings);
            result = "OK";
        }
        return new JSONObject().put("name", result);
    }

    Object requestPasswordReset(String name, String nature) {
        User user = findUser(name);
        if (user != null && user.nature.equals(nature) && user.email != null) {
            passwordResets.add(user.name);
        }
        return null;
    }

    JSONObject userJson(User user) throws JSONException {
        JSONObject u = new JSONObject().put("userID", user.id).put("userName", user.name).put("userNature", user.nature)
                .put("disabled", user.disabled).put("emailVerified", user.verified);
        if (user.email != null) {
            u.put("EMail", user.email);
        }
        if (user.pendingEmail != null) {
            u.put("pendingVerificationEmail", user.pendingEmail);
        }
        if (user.passwordExpires > 0) {
            u.put("passwordExpiration", isoDate(user.passwordExpires));
        }
        if (!user.verified && user.emailDeadline > 0) {
            u.put("emailVerificationDeadline", isoDate(user.emailDeadline));
        }
        return u;
    }

    /** The profile's date form: 2025-03-02T09:30:00+0000. */
    static String isoDate(long millis) {
        return Instant.ofEpochMilli(millis / 1000 * 1000).toString().replace("Z", "+0000");
    }

    Object settings(User user) throws JSONException {
        JSONObject s = new JSONObject(user.settings);
        boolean valid = true;
        for (String key : new String[] {"firstname", "lastname", "address1", "zipcode", "location", "country"}) {
            valid &= !user.settings.getOrDefault(SHOP_SETTINGS_PREFIX + key, "").isEmpty();
        }
        return s.put(SHOP_SETTINGS_PREFIX + "address.valid", String.valueOf(valid));
    }

    Object changeSettings(User user, JSONObject changes) throws JSONException {
        JSONArray errors = new JSONArray();
        for (Iterator<String> it = changes.keys(); it.hasNext();) {
            String key = it.next();
            if (!key.startsWith("com.bookpac.user.")) {
                errors.put(key);
            } else if (changes.isNull(key)) {
                user.settings.remove(key);
            } else {
                user.settings.put(key, changes.getString(key));
            }
        }
        return new JSONObject().put("validationErrors", errors);
    }

    Object changePassword(User user, String oldSha1, String newSha1) throws JSONException {
        String code = "SUCCESS";
        if (!passwordMatches(user, oldSha1)) {
            code = "PASSWORD_MISMATCH";
        } else if (newSha1 == null || !newSha1.matches("[0-9a-fA-F]{40}") || newSha1.equalsIgnoreCase(oldSha1)) {
            code = "PASSWORD_UNACCEPTABLE";
        } else {
            user.sha1 = newSha1.toLowerCase(Locale.ROOT);
        }
        return new JSONObject().put("resultCode", new JSONObject().put("name", code));
    }

    Object changeEmail(User user, String sha1, String email) throws JSONException {
        String code = emailRefusal(user, passwordMatches(user, sha1), email);
        if (code == null) {
            user.email = email;
            code = "SUCCESS";
        }
        return new JSONObject().put("resultCode", new JSONObject().put("name", code));
    }

    Object requestEmailVerification(User user) throws JSONException {
        if (user.email == null) {
            return new JSONObject().put("resultCode", "EMAIL_CANNOT_BE_DELETED");
        }
        user.pendingEmail = user.email;
        return new JSONObject().put("resultCode", "SUCCESS_PENDING_CONFIRMATION");
    }

    /** With a password (sha1) for own accounts, with the outside service's credentials for external ones. */
    Object requestUserEmailVerification(long userId, String sha1, String external, String email) throws RpcError, JSONException {
        User user = null;
        for (User u : users) {
            if (u.id == userId) {
                user = u;
                break;
            }
        }
        if (user == null) {
            throw new RpcError("UNKNOWN_ENTITY_ERROR", "Unknown user " + userId);
        }
        String code = emailRefusal(user, external == null ? passwordMatches(user, sha1) : external.equals(user.external), email);
        if (code == null) {
            user.pendingEmail = email;
            code = "SUCCESS_PENDING_CONFIRMATION";
        }
        return new JSONObject().put("resultCode", code);
    }

    static boolean passwordMatches(User user, String sha1) {
        return user.sha1 != null && user.sha1.equalsIgnoreCase(sha1);
    }

    /** Why the user may not take this e-mail address, or null when it may. */
    String emailRefusal(User user, boolean passwordMatches, String email) {
        if (!passwordMatches) {
            return "PASSWORD_MISMATCH";
        }
        if (email == null || email.isEmpty()) {
            return "EMAIL_CANNOT_BE_DELETED";
        }
        User holder = findUser(email);
        return holder != null && holder != user ? "EMAIL_IN_USE" : null;
    }

    Object clearUserData(User user, JSONArray types) {
        if (types != null && types.toString().contains("\"PAYMENT\"")) {
            user.payment = null;
        }
        return null;
    }

    Object removeUser(User user, String sha1, boolean delete) throws RpcError {
        if (user.sha1 != null && !user.sha1.equalsIgnoreCase(sha1)) {
            throw new RpcError("ILLEGAL_ARGUMENT_ERROR", "Wrong password");
        }
        user.disabled = true;
        sessions.values().removeIf(u -> u == user);
        if (delete) {
            users.remove(user);
            copies.values().removeIf(c -> c.owner == user);
        }
        return null;
    }

    // ---------------------------------------------------------------- library

    JSONObject inbox(User user) throws JSONException {
        return new JSONObject().put("globalID", "inbox-" + user.id).put("ID", "inbox-" + user.id)
                .put("name", "INBOX").put("size", liveCopies(user).size()).put("owner", user.name);
    }

    /** The user's copies that are not deleted. */
    static List<Copy> liveCopies(User user) {
        List<Copy> list = new ArrayList<>();
        for (Copy c : user.copies) {
            if (!c.deleted) {
                list.add(c);
            }
        }
        return list;
    }

    Object specialList(User user, String type) throws RpcError, JSONException {
        if (!"INBOX".equals(type)) {
            throw new RpcError("UNKNOWN_ENTITY_ERROR", "No special list " + type);
        }
        return inbox(user);
    }

    void ownList(User user, String listId) throws RpcError {
        if (!("inbox-" + user.id).equals(listId)) {
            throw new RpcError("UNKNOWN_ENTITY_ERROR", "Unknown list " + listId);
        }
    }

    Object documentsInList(User user, String listId, int from, int to) throws RpcError, JSONException {
        ownList(user, listId);
        List<Copy> list = liveCopies(user);
        JSONArray docs = new JSONArray();
        for (Copy c : list.subList(Math.min(from, list.size()), to < 0 ? list.size() : Math.min(to, list.size()))) {
            docs.put(copyJson(c));
        }
        return docs;
    }

    Object document(String token, String id) throws RpcError, JSONException {
        Copy copy = copies.get(id);
        if (copy != null && copy.owner == sessions.get(token)) {
            return copyJson(copy);
        }
        if (books.containsKey(id)) {
            return bookJson(books.get(id));
        }
        throw new RpcError("UNKNOWN_ENTITY_ERROR", "Unknown document " + id);
    }

    Copy ownCopy(User user, String id) throws RpcError {
        Copy copy = copies.get(id);
        if (copy == null || copy.owner != user) {
            throw new RpcError("UNKNOWN_ENTITY_ERROR", "Unknown document " + id);
        }
        return copy;
    }

    Object changeProperties(User user, String id, JSONObject changes) throws RpcError, JSONException {
        Copy copy = ownCopy(user, id);
        for (Iterator<String> it = changes.keys(); it.hasNext();) {
            String key = it.next();
            if (changes.isNull(key)) {
                copy.properties.remove(key);
            } else {
                copy.properties.put(key, changes.getString(key));
            }
        }
        return new JSONArray();
    }

    Object removeDocuments(User user, JSONArray ids) throws RpcError {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            ownCopy(user, ids.optString(i)).deleted = true;
        }
        return null;
    }

    /** Puts deleted own copies back into the inbox (the server side of undelete). */
    Object mergeDocuments(User user, String listId, JSONArray ids) throws RpcError, JSONException {
        ownList(user, listId);
        JSONObject merged = new JSONObject();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            Copy copy = copies.get(ids.optString(i));
            if (copy != null && copy.owner == user) {
                copy.deleted = false;
                merged.put(copy.id, copy.id);
            }
        }
        return new JSONObject().put("result", new JSONObject().put("name", merged.length() > 0 ? "SUCCESS" : "FAILURE"))
                .put("mergeableDocuments", merged);
    }

    /** A new copy in the user's inbox: a purchase, or an upload when book has no catalogue entry. */
    Copy addCopy(User user, Book book) {
        Copy copy = new Copy();
        copy.id = "doc" + nextId();
        copy.book = book;
        copy.owner = user;
        user.copies.add(copy);
        copies.put(copy.id, copy);
        return copy;
    }

    int nextId() {
        int id = nextId;
        do {
            nextId++;
        } while (String.valueOf(nextId).contains("0"));
        return id;
    }

    /** A side-loaded book: a new copy in the user's inbox, with no catalogue entry. */
    synchronized String upload(String token, String listId, String fileName, String format, String md5, byte[] bytes)
            throws RpcError, JSONException {
        User user = user(token);
        ownList(user, listId);
        if (!"EPUB".equals(format) && !"PDF".equals(format)) {
            throw new RpcError("ILLEGAL_ARGUMENT_ERROR", "Unsupported format " + format);
        }
        if (md5 != null && !md5.equalsIgnoreCase(md5(bytes))) {
            throw new RpcError("ILLEGAL_ARGUMENT_ERROR", "MD5 does not match the upload");
        }
        Book book = new Book();
        book.id = "upload-" + nextId;
        book.format = format;
        book.bytes = bytes;
        book.attributes = new JSONObject().put("title", fileName.replaceAll("\\.[^.]*$", "").replace('-', ' '));
        return addCopy(user, book).id;
    }

    /** The file of an own, not deleted copy; null when the token's user doesn't own it. */
    synchronized Copy download(String token, String id) {
        Copy copy = copies.get(id);
        return copy != null && !copy.deleted && copy.owner == sessions.get(token) && copy.book.bytes != null ? copy : null;
    }

    /**
     * The preview of a catalogue book for any signed-in or anonymous session: an EPUB keeps only
     * the first item of its spine.
     */
    synchronized byte[] preview(String token, String id) throws IOException {
        Book book = books.get(id);
        if (book == null || !book.format.equals("EPUB") || book.bytes == null
                || !(sessions.containsKey(token) || anonymous.containsKey(token))) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(book.bytes));
                ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                byte[] data = in.readAllBytes();
                if (entry.getName().endsWith(".opf")) {
                    data = new String(data, StandardCharsets.UTF_8)
                            .replaceAll("(<spine[^>]*>\\s*<itemref[^>]*/>)(\\s*<itemref[^>]*/>)*", "$1")
                            .getBytes(StandardCharsets.UTF_8);
                }
                ZipEntry copy = new ZipEntry(entry.getName());
                if (entry.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setMethod(ZipEntry.STORED);
                    copy.setSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                zip.putNextEntry(copy);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    synchronized boolean markPaymentMade(String basketId) {
        Basket basket = baskets.get(basketId);
        if (basket != null) {
            basket.paid = true;
        }
        return basket != null;
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- catalogue and store

    JSONObject bookJson(Book book) throws JSONException {
        JSONObject attributes = new JSONObject(book.attributes.toString());
        JSONObject doc = new JSONObject().put("documentID", book.id).put("format", book.format)
                .put("formatInfo", new JSONObject().put(book.format, new JSONObject()))
                .put("version", 1).put("versionAccessType", "FREE").put("hasThumbnail", true)
                .put("owner", "catalog").put("catalogDocumentState", book.state)
                .put("displayName", attributes.optString("title")).put("attributes", attributes);
        if (book.bytes != null) {
            attributes.put("size", book.bytes.length);
            doc.put("versionSize", book.bytes.length);
            if (book.format.equals("EPUB") && attributes.optDouble("price") > 0) {
                doc.put("documentPreviews", new JSONArray().put(new JSONObject().put("format", book.format)));
            }
        }
        JSONObject cats = new JSONObject();
        for (String c : book.categories) {
            cats.put(c, new JSONObject().put("name", categories.get(c).getString("name")));
        }
        return doc.put("contentCategories", cats);
    }

    JSONObject copyJson(Copy copy) throws JSONException {
        JSONObject doc = bookJson(copy.book).put("documentID", copy.id).put("owner", copy.owner.name)
                .put("userProperties", new JSONObject(copy.properties));
        doc.remove("documentPreviews");
        if (books.containsKey(copy.book.id)) {
            doc.getJSONObject("attributes").put("catalog_document_id", copy.book.id);
        }
        return doc;
    }

    JSONArray documents(List<Book> list) throws JSONException {
        JSONArray docs = new JSONArray();
        for (Book b : list) {
            docs.put(bookJson(b));
        }
        return docs;
    }

    /** The nature a token shops in: the user's, the anonymous session's, or null (all) for an unknown token. */
    String natureOf(String token) {
        User user = sessions.get(token);
        return user != null ? user.nature : anonymous.get(token);
    }

    boolean visible(Book book, String nature) {
        return nature == null || book.natures.isEmpty() || book.natures.contains(nature);
    }

    List<Book> visibleBooks(String token) {
        List<Book> list = new ArrayList<>();
        String nature = natureOf(token);
        for (Book b : books.values()) {
            if (visible(b, nature)) {
                list.add(b);
            }
        }
        return list;
    }

    JSONObject category(String id) throws RpcError {
        JSONObject c = categories.get(id);
        if (c == null) {
            throw new RpcError("UNKNOWN_ENTITY_ERROR", "Unknown category " + id);
        }
        return c;
    }

    /** Books filed in the category or, with subtree, in any category below it. */
    List<Book> inCategory(List<Book> list, JSONObject category, boolean subtree) {
        List<Book> result = new ArrayList<>();
        for (Book b : list) {
            boolean in = false;
            for (String c : b.categories) {
                for (JSONObject cat = categories.get(c); cat != null && !in; cat = subtree ? categories.get(cat.optString("parent")) : null) {
                    in = cat == category;
                }
            }
            if (in) {
                result.add(b);
            }
        }
        return result;
    }

    Object categoryLists(String token, JSONObject parent) throws JSONException {
        JSONArray lists = new JSONArray();
        List<Book> visible = visibleBooks(token);
        for (JSONObject c : categories.values()) {
            if (parent == null ? !c.has("parent") : parent.getString("id").equals(c.optString("parent"))) {
                lists.put(new JSONObject().put("globalID", c.getString("id")).put("ID", c.getString("id"))
                        .put("name", c.getString("name")).put("owner", "catalog")
                        .put("subtreeSize", inCategory(visible, c, true).size()));
            }
        }
        return lists;
    }

    Object catalogDocumentId(String isbn) throws RpcError {
        String digits = isbn == null ? "" : isbn.replaceAll("[^0-9Xx]", "");
        for (Book b : books.values()) {
            if (!digits.isEmpty() && digits.equals(b.attributes.optString("isbn").replaceAll("[^0-9Xx]", ""))) {
                return b.id;
            }
        }
        throw new RpcError("UNKNOWN_ENTITY_ERROR", "No document with ISBN " + isbn);
    }

    Object related(String token, String id, int count) throws RpcError, JSONException {
        Copy copy = copies.get(id);
        Book book = copy != null ? copy.book : books.get(id);
        if (book == null) {
            throw new RpcError("UNKNOWN_ENTITY_ERROR", "Unknown document " + id);
        }
        List<Book> list = new ArrayList<>();
        for (Book b : visibleBooks(token)) {
            if (b != book && b.categories.stream().anyMatch(book.categories::contains)) {
                list.add(b);
            }
        }
        return documents(page(list, 0, count));
    }

    JSONObject channelData(String id) throws RpcError {
        JSONObject c = channels.get(id);
        if (c == null) {
            throw new RpcError("UNKNOWN_ENTITY_ERROR", "Unknown presentation " + id);
        }
        return c;
    }

    List<Book> channelBooks(JSONObject channel, String nature) {
        List<Book> list = new ArrayList<>();
        for (String id : strings(channel.optJSONArray("books"))) {
            if (visible(books.get(id), nature)) {
                list.add(books.get(id));
            }
        }
        return list;
    }

    Object channel(String id, String nature) throws RpcError, JSONException {
        JSONObject c = channelData(id);
        return new JSONObject().put("presentationID", id).put("displayName", c.getString("displayName"))
                .put("size", channelBooks(c, nature).size());
    }

    Object channelDocuments(String token, String id, int offset, int count, String sort) throws RpcError, JSONException {
        List<Book> list = channelBooks(channelData(id), natureOf(token));
        sort(list, sort, false);
        return documents(page(list, offset, count));
    }

    Object preorders(String token) throws JSONException {
        JSONArray entries = new JSONArray();
        User user = sessions.get(token);
        for (Book b : user == null ? new ArrayList<Book>() : user.preorders) {
            entries.put(new JSONObject().put("document", bookJson(b)));
        }
        return new JSONObject().put("entries", entries);
    }

    /**
     * Words of the query must all occur in title, subtitle, author, publisher, ISBN or description;
     * "categoryID:x" (also glued to the words, as the client sends it) keeps the books below category x.
     */
    Object search(String token, String query, int offset, int count, String sort, boolean revert) throws RpcError, JSONException {
        String words = query == null ? "" : query;
        List<Book> list = visibleBooks(token);
        int at = words.indexOf("categoryID:");
        if (at >= 0) {
            String[] rest = words.substring(at + "categoryID:".length()).trim().split("\\s+", 2);
            list = inCategory(list, category(rest[0]), true);
            words = words.substring(0, at) + " " + (rest.length > 1 ? rest[1] : "");
        }
        List<Book> hits = new ArrayList<>();
        String[] wanted = words.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (Book b : list) {
            JSONObject a = b.attributes;
            String text = (a.optString("title") + " " + a.optString("subtitle") + " " + a.optString("author") + " "
                    + a.optString("publisher") + " " + a.optString("isbn") + " " + a.optString("description")).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String w : wanted) {
                all &= text.contains(w);
            }
            if (all) {
                hits.add(b);
            }
        }
        sort(hits, sort, revert);
        JSONArray results = new JSONArray();
        for (Book b : page(hits, offset, count)) {
            results.put(new JSONObject().put("searchResult", bookJson(b)));
        }
        return new JSONObject().put("results", results).put("offset", offset)
                .put("hasMore", count >= 0 && offset + count < hits.size()).put("searchFinished", true).put("searchExpired", false)
                .put("availableNumberOfResults", hits.size()).put("totalNumberOfResults", hits.size());
    }

    /** Sort keys come as attribute names (title, author, price, publication_date) or as TITLE, AUTHOR, PRICE, DATE. */
    static void sort(List<Book> list, String key, boolean revert) {
        if (key == null || key.isEmpty()) {
            return;
        }
        String attribute = key.equals("DATE") ? "publication_date" : key.toLowerCase(Locale.ROOT);
        Comparator<Book> byKey = (x, y) -> {
            Object a = x.attributes.opt(attribute), b = y.attributes.opt(attribute);
            if (a instanceof Number && b instanceof Number) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return String.valueOf(a == null ? "" : a).compareToIgnoreCase(String.valueOf(b == null ? "" : b));
        };
        list.sort(revert ? byKey.reversed() : byKey);
    }

    static <T> List<T> page(List<T> list, int offset, int count) {
        int from = Math.min(Math.max(offset, 0), list.size());
        return list.subList(from, count < 0 ? list.size() : Math.min(list.size(), from + count));
    }

    // ---------------------------------------------------------------- basket and payment

    Basket newBasket(User user, boolean validation) {
        Basket basket = new Basket();
        basket.id = "basket-" + nextId();
        basket.user = user;
        basket.validation = validation;
        baskets.put(basket.id, basket);
        return basket;
    }

    Basket basket(User user, String id) throws RpcError {
        Basket basket = baskets.get(id);
        if (basket == null || basket.user != user) {
            throw new RpcError("UNKNOWN_ENTITY_ERROR", "Unknown basket " + id);
        }
        return basket;
    }

    double total(Basket basket) {
        double total = 0;
        for (Book b : basket.items) {
            total += b.attributes.optDouble("price", 0);
        }
        return total;
    }

    /** The voucher's discount on the basket, whose total is given: its amount, at most that total. */
    double discount(Basket basket, double total) {
        return basket.voucher == null ? 0 : Math.min(basket.voucher.optDouble("amount"), total);
    }

    JSONObject basketJson(Basket basket) throws JSONException {
        double undiscounted = total(basket), discount = discount(basket, undiscounted), total = undiscounted - discount;
        double vat = natures.get(basket.user.nature).optDouble("vatPercent", 0);
        String currency = basket.items.isEmpty() ? "EUR" : basket.items.get(0).attributes.optString("currency", "EUR");
        JSONArray positions = new JSONArray();
        for (Book b : basket.items) {
            positions.put(new JSONObject().put("item", new JSONObject().put("documentID", b.id).put("catalogDocumentState", b.state)
                    .put("attributes", new JSONObject().put("date_of_first_publication", b.attributes.optString("publication_date")))));
        }
        JSONArray methods = new JSONArray();
        if (basket.user.payment != null) {
            methods.put(basket.user.payment);
        }
        JSONArray applications = new JSONArray();
        if (basket.voucher != null) {
            JSONObject v = basket.voucher;
            String vCurrency = v.getString("currency");
            applications.put(new JSONObject().put("discountAmount", amount(discount, vCurrency))
                    .put("voucher", new JSONObject().put("code", v.getString("code"))
                            .put("amount", amount(v.optDouble("amount") - discount, vCurrency))
                            .put("initialAmount", amount(v.optDouble("amount"), vCurrency))));
        }
        return new JSONObject().put("ID", basket.id).put("positions", positions).put("authorizedPaymentMethods", methods)
                .put("voucherApplications", applications)
                .put("total", amount(total, currency)).put("undiscountedTotal", amount(undiscounted, currency))
                .put("taxTotal", amount(total * vat / (100 + vat), currency))
                .put("paymentForms", new JSONObject().put(RECURRING_FORM, base + "/shop/payment?basketID=" + basket.id));
    }

    static JSONObject amount(double value, String currency) throws JSONException {
        return new JSONObject().put("amount", String.format(Locale.ROOT, "%.2f", value)).put("currency", currency);
    }

    Object changeBasket(Basket basket, String documentId, int quantity) throws RpcError {
        Book book = books.get(documentId);
        if (book == null || !visible(book, basket.user.nature)) {
            throw new RpcError("ILLEGAL_ARGUMENT_ERROR", "Document " + documentId + " is not sold in this store");
        }
        basket.items.remove(book);
        if (quantity > 0) {
            basket.items.add(book);
        }
        return null;
    }

    /**
     * A voucher of the basket owner's store, one per basket; once applied, the answer carries the
     * basket as getBasket gives it.
     */
    Object addVoucher(Basket basket, String code) throws JSONException {
        JSONObject voucher = vouchers.get(code);
        String result = voucher == null ? "ILLEGAL_VOUCHER_CODE"
                : !voucher.getString("nature").equals(basket.user.nature) ? "VOUCHER_NOT_APPLICABLE"
                : basket.voucher != null ? "ONLY_ONE_VOUCHER_APPLICABLE" : "VOUCHER_APPLIED";
        JSONObject answer = new JSONObject().put("resultCode", result);
        if (result.equals("VOUCHER_APPLIED")) {
            basket.voucher = voucher;
            answer.put("basket", basketJson(basket));
        }
        return answer;
    }

    Object removeVoucher(Basket basket, String code) throws JSONException {
        if (basket.voucher == null || !basket.voucher.getString("code").equals(code)) {
            return new JSONObject().put("resultCode", "VOUCHER_NOT_FOUND_IN_BASKET");
        }
        basket.voucher = null;
        return new JSONObject().put("resultCode", "VOUCHER_REMOVED").put("basket", basketJson(basket));
    }

    /**
     * The billing stand-in: a basket with a price is paid only when a test marked it paid
     * (BackendServer.markPaymentMade); a zero total, after its voucher, needs no payment. Paid
     * books become inbox copies, paid pre-releases pre-orders.
     */
    Object checkout(Basket basket) throws JSONException {
        JSONArray positions = new JSONArray();
        double total = total(basket);
        String code;
        if (basket.validation) {
            code = basket.paid ? "SUCCESS" : "FAILURE_PAYMENT_NOT_POSSIBLE";
            basket.user.payment = basket.paid ? "CREDITCARD" : basket.user.payment;
        } else if (basket.items.isEmpty()) {
            code = "FAILURE_FULFILLMENT_NOT_POSSIBLE";
        } else if (total - discount(basket, total) > 0 && !basket.paid) {
            code = "FAILURE_PAYMENT_NOT_POSSIBLE";
        } else {
            code = "SUCCESS";
            for (Book b : basket.items) {
                String newId = b.id;
                if ("PRE_RELEASE".equals(b.state)) {
                    basket.user.preorders.add(b);
                } else {
                    newId = addCopy(basket.user, b).id;
                }
                positions.put(new JSONObject().put("com.bookpac.server.shop.fulfillment.document.newid", newId));
            }
        }
        if (code.equals("SUCCESS")) {
            baskets.remove(basket.id);
        }
        return new JSONObject().put("resultCode", new JSONObject().put("name", code)).put("positionResultProperties", positions);
    }

    // ---------------------------------------------------------------- feed and device pairing

    Object timeline(String entryId, boolean older, int limit) throws RpcError, JSONException {
        int at = -1;
        for (int i = 0; i < feed.size() && entryId != null && at < 0; i++) {
            if (feed.get(i).getString("ID").equals(entryId)) {
                at = i;
            }
        }
        if (entryId != null && at < 0) {
            throw new RpcError("UNKNOWN_ENTITY_ERROR", "Unknown timeline entry " + entryId);
        }
        List<JSONObject> list = entryId == null ? feed : older ? feed.subList(at + 1, feed.size()) : feed.subList(0, at);
        list = older || entryId == null ? page(list, 0, limit) : list.subList(Math.max(0, list.size() - limit), list.size());
        JSONArray entries = new JSONArray();
        for (JSONObject e : list) {
            JSONObject entry = new JSONObject().put("ID", e.getString("ID")).put("comment", e.optString("comment"))
                    .put("userDisplayName", e.optString("userDisplayName"))
                    .put("userImageUrl", base + "/delivery/img?type=USERIMAGE&userName=" + e.optString("user"))
                    .put("timestamp", new JSONObject().put("time", Instant.parse(e.getString("time")).toEpochMilli()));
            if (books.containsKey(e.optString("book"))) {
                entry.put("document", bookJson(books.get(e.optString("book"))));
            }
            entries.put(entry);
        }
        return new JSONObject().put("timelineEntries", entries);
    }

    Object beaglePairing(User user) throws RpcError, JSONException {
        if (user.bluetoothId == null) {
            throw new RpcError("UNKNOWN_ENTITY_ERROR", "No device paired");
        }
        return new JSONObject().put("bluetoothID", user.bluetoothId).put("pairingID", user.pairingId)
                .put("pairingTime", new JSONObject().put("time", String.valueOf(user.pairingTime)));
    }

    Object pairBeagle(User user, String bluetoothId, String pairingId) throws JSONException {
        boolean ok = bluetoothId != null && !bluetoothId.isEmpty() && pairingId != null && !pairingId.isEmpty();
        if (ok) {
            user.bluetoothId = bluetoothId;
            user.pairingId = pairingId;
            user.pairingTime = System.currentTimeMillis();
        }
        return new JSONObject().put("resultCode", new JSONObject().put("name", ok ? "SUCCESS" : "FAILURE"));
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The user of a token. A known anonymous token gets INSUFFICIENT_RIGHTS rather than
     * AUTHENTICATION_INVALID, which the client would answer by replaying with a new anonymous token.
     */
    User user(String token) throws RpcError {
        User user = sessions.get(token);
        if (user == null) {
            throw anonymous.containsKey(token) ? new RpcError("INSUFFICIENT_RIGHTS", "Log in first")
                    : new RpcError("AUTHENTICATION_INVALID", "Unknown token");
        }
        return user;
    }

    User findUser(String nameOrEmail) {
        for (User u : users) {
            if (u.name.equalsIgnoreCase(nameOrEmail) || (u.email != null && u.email.equalsIgnoreCase(nameOrEmail))) {
                return u;
            }
        }
        return null;
    }

    User addUser(String name, String email, String sha1, String nature, JSONObject settings) throws JSONException {
        User user = new User();
        user.id = nextUserId++;
        user.name = name;
        user.email = email;
        user.sha1 = sha1;
        user.nature = nature;
        for (Iterator<String> it = settings == null ? new ArrayList<String>().iterator() : settings.keys(); it.hasNext();) {
            String key = it.next();
            user.settings.put(key, settings.getString(key));
        }
        users.add(user);
        return user;
    }

    static String str(JSONArray p, int i) {
        return p == null || p.isNull(i) ? null : p.optString(i);
    }

    static List<String> strings(JSONArray a) {
        List<String> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(a.optString(i));
        }
        return list;
    }

    static List<JSONObject> objects(JSONObject json, String key) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray a = json.getJSONArray(key);
        for (int i = 0; i < a.length(); i++) {
            list.add(a.getJSONObject(i));
        }
        return list;
    }
}
