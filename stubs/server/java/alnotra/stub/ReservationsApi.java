// Part of the stand-in for the app's server (stubs/server): not part of the app.
package alnotra.stub;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * reservations: the teachers' open slots (teachers/slot, avatar_slot), reserving with coins
 * (reservations/create, the prices of users/price_list), the user's reservations
 * (reservations/list, textbooks/reservation_textbook), cancelling, changing the textbook or the
 * substitute-teacher setting, and the notices of what the teachers' side did
 * (notifications/cancel).
 * <p>
 * A teacher is open every day at its "lesson_hours" (JST "HH:mm") and at its "open_slots"
 * (JST "yyyy-MM-dd HH:mm:ss"); a slot is taken while a reservation that is not cancelled holds it.
 * "reservations" of the data file: {reservation_id, users_id, teachers_id, begin_at, connect_id,
 * substitute_teacher_flg, coin (paid), cancelled, cancelled_at, cancelled_by, substitute_teachers_id,
 * notice {type, apology_coin, can_cancel, notified}}; a seed may give days_ahead and time instead of
 * begin_at. "reservation_rules" holds the limits, "coin_price" the price of a coin per currency.
 * The teachers' side is not part of the app: teacherCancels and substituteTakesOver stand for it.
 * </p>
 */
public class ReservationsApi {

    private static final ZoneId JAPAN = ZoneId.of("Asia/Tokyo");
    private static final DateTimeFormatter SERVER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final DateTimeFormatter SLOT_KEY = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US);
    private static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm", Locale.US);
    private static final int LESSON_MINUTES = 25;
    private static final int PAGE = 20;
    // Teacher.ReservationState ordinals
    private static final int ALL = 0;
    private static final int RESERVED = 1;
    private static final int BEFORE_1HOUR = 2;
    private static final int BEFORE_10MINUTES = 3;
    private static final int LESSON_TIME = 4;
    private static final int CANCELED = 5;
    private static final int DONE = 6;

    public static void register(StubServer server) {
        State state = server.state();
        for (JSONObject reservation : all(state)) {
            if (!reservation.has("begin_at")) {
                State.put(reservation, "begin_at", SERVER_TIME.format(now(state).toLocalDate()
                        .plusDays(reservation.optInt("days_ahead")).atTime(LocalTime.parse(reservation.optString("time")))));
            }
        }

        server.api("teachers/slot", request -> slots(state, request, false));
        server.api("teachers/avatar_slot", request -> slots(state, request, true));

        server.api("users/price_list", request -> {
            JSONObject user = state.optionalUser(request);
            String currency = user != null ? user.optString("currency_id") : request.text("currency");
            JSONObject rates = state.object("coin_price");
            if (currency == null || !rates.has(currency)) {
                currency = state.data().optString("default_currency", "USD");
            }
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
            format.setCurrency(Currency.getInstance(currency));
            format.setMaximumFractionDigits(Currency.getInstance(currency).getDefaultFractionDigits());
            format.setMinimumFractionDigits(Currency.getInstance(currency).getDefaultFractionDigits());
            JSONObject prices = new JSONObject();
            for (int i = 0; i < state.list("teachers").length(); i++) {
                int coin = state.list("teachers").optJSONObject(i).optInt("coin");
                for (int amount : new int[]{coin, coin / 2}) {
                    prices.put(String.valueOf(amount), format.format(amount * rates.optDouble(currency)));
                }
            }
            return new JSONObject().put("coin_prices", prices);
        });

        server.api("reservations/create", request -> {
            JSONObject user = state.requireUser(request);
            if (request.integer("user_status", -1) != user.optInt("account_status")) {
                throw new ApiError("status_mismatch_error", "The account status has changed.");
            }
            JSONObject teacher = teacher(state, request.integer("teachers_id", 0));
            LocalDateTime begin = parse(request.text("begin_at"));
            if (begin == null || !begin.isAfter(now(state)) || !isOpen(teacher, begin) || holder(state, teacher, begin) != null
                    || reservationAt(state, user, begin) != null) {
                throw new ApiError("teacher_not_available", "The slot is not open.");
            }
            if (user.optBoolean("corporate_max_lessons_reached")) {
                throw new ApiError("corporate_light_plan_lesson_limit_reached", "The plan's lessons are used up.");
            }
            JSONObject rules = state.object("reservation_rules");
            if (upcoming(state, user, null, null) >= rules.optInt("max_reservations")) {
                throw new ApiError("the_all_reservation_limit_has_been_reached", "Too many reservations.");
            }
            if (upcoming(state, user, teacher, begin.toLocalDate()) >= rules.optInt("max_per_teacher_per_day")) {
                throw new ApiError("the_each_teacher_reservation_limit_has_been_reached", "Too many reservations with this teacher on this day.");
            }
            JSONObject[] textbook = TextbooksApi.find(state, request.integer("connect_id", 0));
            if (textbook == null) {
                throw new ApiError("invalid_connect_id", "No such textbook.");
            }
            int price = price(teacher, textbook[2]);
            if (user.optInt("coin") < price) {
                throw new ApiError("you_do_not_have_enough_coins_for_reservation", "Not enough coins.");
            }
            addCoins(state, user, -price, "Reservation: " + teacher.optString("name_eng"));
            int id = 0;
            for (JSONObject reservation : all(state)) {
                id = Math.max(id, reservation.optInt("reservation_id"));
            }
            state.list("reservations").put(new JSONObject().put("reservation_id", id + 1).put("users_id", user.optInt("users_id"))
                    .put("teachers_id", teacher.optInt("id")).put("begin_at", SERVER_TIME.format(begin))
                    .put("connect_id", textbook[2].optInt("connect_id"))
                    .put("substitute_teacher_flg", request.integer("substitute_teacher_flg", 0)).put("coin", price)
                    .put("cancelled", false));
            return new JSONObject().put("created", true);
        });

        server.api("reservations/list", request -> {
            JSONObject user = state.requireUser(request);
            int wanted = request.integer("reservation_status", ALL);
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject reservation : mine(state, user)) {
                int status = status(state, reservation);
                if (wanted == ALL || status == wanted || (wanted == RESERVED && status <= LESSON_TIME)) {
                    rows.add(reservation);
                }
            }
            Comparator<JSONObject> byBegin = Comparator.comparing(reservation -> reservation.optString("begin_at"));
            rows.sort(wanted == RESERVED || wanted == LESSON_TIME ? byBegin : byBegin.reversed());
            int page = Math.max(1, request.integer("pagination", 1));
            JSONArray reservations = new JSONArray();
            for (int i = (page - 1) * PAGE; i < Math.min(rows.size(), page * PAGE); i++) {
                reservations.put(row(state, request, user, rows.get(i)));
            }
            return new JSONObject().put("reservation_count", rows.size()).put("current_time", SERVER_TIME.format(now(state)))
                    .put("reservations", reservations);
        });

        server.api("textbooks/reservation_textbook", request -> {
            JSONObject user = state.requireUser(request);
            JSONObject next = null;
            for (JSONObject reservation : mine(state, user)) {
                int status = status(state, reservation);
                if (status <= LESSON_TIME && (next == null || reservation.optString("begin_at").compareTo(next.optString("begin_at")) < 0)) {
                    next = reservation;
                }
            }
            JSONObject textbook = next == null ? null : TextbooksApi.textbook(state, request, user, next.optInt("connect_id"));
            return new JSONObject().put("reservation_textbook", textbook != null ? textbook : JSONObject.NULL);
        });

        server.api("reservations/cancel", request -> {
            JSONObject user = state.requireUser(request);
            JSONObject reservation = upcomingReservation(state, user, request);
            int cancelledToday = 0;
            for (JSONObject other : mine(state, user)) {
                if ("user".equals(other.optString("cancelled_by"))
                        && other.optString("cancelled_at").startsWith(now(state).toLocalDate().toString())) {
                    cancelledToday++;
                }
            }
            if (cancelledToday >= state.object("reservation_rules").optInt("max_cancellations_per_day")) {
                throw new ApiError("you_have_made_reservation_cancellation_more_than_3_times_in_1_day", "Too many cancellations today.");
            }
            cancel(state, reservation, "user", 0);
            return new JSONObject().put("cancelled", true);
        });

        server.api("reservations/textbook_change", request -> {
            JSONObject reservation = upcomingReservation(state, state.requireUser(request), request);
            JSONObject[] textbook = TextbooksApi.find(state, request.integer("connect_id", 0));
            if (textbook == null) {
                throw new ApiError("invalid_connect_id", "No such textbook.");
            }
            JSONObject[] old = TextbooksApi.find(state, reservation.optInt("connect_id"));
            // Callan lessons are priced apart: a reservation made for another textbook stays one
            if (isCallan(textbook[2]) && (old == null || !isCallan(old[2]))) {
                throw new ApiError("cannot_change_to_callan_material", "This reservation cannot be changed to a Callan textbook.");
            }
            reservation.put("connect_id", textbook[2].optInt("connect_id"));
            return new JSONObject().put("change", true);
        });

        server.api("reservations/update_substitute_teacher_flg", request -> {
            JSONObject reservation = upcomingReservation(state, state.requireUser(request), request);
            reservation.put("substitute_teacher_flg", request.integer("substitute_teacher_flg", 0) == 1 ? 1 : 0);
            return new JSONObject().put("changed", true);
        });

        // what the teachers' side did to the user's reservations, each told once
        server.api("notifications/cancel", request -> {
            JSONObject user = state.requireUser(request);
            JSONArray lessons = new JSONArray();
            for (JSONObject reservation : mine(state, user)) {
                JSONObject notice = reservation.optJSONObject("notice");
                if (notice == null || notice.optBoolean("notified")) {
                    continue;
                }
                notice.put("notified", true);
                JSONObject teacher = state.find("teachers", "id", reservation.optInt("teachers_id"));
                JSONObject substitute = state.find("teachers", "id", reservation.optInt("substitute_teachers_id"));
                JSONObject[] textbook = TextbooksApi.find(state, reservation.optInt("connect_id"));
                lessons.put(new JSONObject().put("type", notice.optInt("type"))
                        .put("substitute_lesson_id", reservation.optInt("reservation_id"))
                        .put("teachers_name", teacher != null ? teacher.optString("name_eng") : "")
                        .put("date", reservation.optString("begin_at"))
                        .put("substitute_teachers_name", substitute != null ? substitute.optString("name_eng") : "")
                        .put("is_substitute_teacher", substitute != null ? 1 : 0).put("substitute_lesson", substitute != null)
                        .put("can_cancel", notice.optBoolean("can_cancel"))
                        .put("reservation_coin", reservation.optInt("coin")).put("apology_coin", notice.optInt("apology_coin"))
                        .put("textbook_category_name", textbook != null ? categoryName(textbook[0]) : "")
                        .put("textbook_title", textbook != null ? textbook[2].optString("title") : ""));
            }
            return new JSONObject().put("lessons", lessons);
        });
    }

    // what the teachers' side does

    /** The teacher cancels the reservation: the user gets the coins back and the apology coins. */
    public static void teacherCancels(State state, int reservationId, int apologyCoin) throws JSONException {
        JSONObject reservation = state.find("reservations", "reservation_id", reservationId);
        cancel(state, reservation, "teacher", apologyCoin);
        reservation.put("notice", new JSONObject().put("type", 3).put("apology_coin", apologyCoin));
    }

    /** Another teacher takes the lesson; the user may still cancel it. */
    public static void substituteTakesOver(State state, int reservationId, int teacherId) throws JSONException {
        JSONObject reservation = state.find("reservations", "reservation_id", reservationId);
        reservation.put("substitute_teachers_id", teacherId);
        reservation.put("notice", new JSONObject().put("type", 2).put("can_cancel", true));
    }

    // slots

    /** The calendar of the next seven days from today (JST): each half hour with a state. */
    private static JSONObject slots(State state, Request request, boolean avatar) throws JSONException {
        JSONObject user = state.requireUser(request);
        int id = request.integer("teachers_id", 0);
        JSONObject teacher = avatar ? TeachersApi.avatar(state, id) : TeachersApi.teacher(state, id);
        if (teacher == null || (teacher.optInt("avatar_flg") == 1) != avatar) {
            throw new ApiError("invalid_teachers_id", "No such teacher.");
        }
        LocalDateTime now = now(state);
        LocalDateTime start = now.toLocalDate().atStartOfDay();
        JSONObject states = new JSONObject();
        for (int i = 0; i < 7 * 48; i++) {
            LocalDateTime time = start.plusMinutes(30L * i);
            int slot = slotState(state, user, teacher, time, now);
            if (slot != 0) {
                states.put(SLOT_KEY.format(time), new JSONObject().put("state", slot));
            }
        }
        return new JSONObject().put("start_date", start.toLocalDate().toString()).put("states", states).put("show_caution_flg", 0);
    }

    /** ReservationSlot's state of one half hour, 0 for none. */
    private static int slotState(State state, JSONObject user, JSONObject teacher, LocalDateTime time, LocalDateTime now) {
        if (!time.isAfter(now)) {
            return 6;
        }
        JSONObject mine = reservationAt(state, user, time);
        boolean open = isOpen(teacher, time);
        if (mine != null) {
            return teacherOf(mine) == teacher.optInt("id") ? 1 : open ? 2 : 3;
        }
        if (!open) {
            return 0;
        }
        if (holder(state, teacher, time) != null) {
            return 4;
        }
        JSONObject rules = state.object("reservation_rules");
        if (upcoming(state, user, null, null) >= rules.optInt("max_reservations")
                || upcoming(state, user, teacher, time.toLocalDate()) >= rules.optInt("max_per_teacher_per_day")) {
            return 5;
        }
        return teacher.optInt("coin") == 0 ? 8 : 7;
    }

    /** Whether the teacher gives lessons at this time: its daily hours or its own open slots. */
    public static boolean isOpen(JSONObject teacher, LocalDateTime time) {
        return UsersApi.contains(list(teacher, "lesson_hours"), HOUR.format(time))
                || UsersApi.contains(list(teacher, "open_slots"), SERVER_TIME.format(time));
    }

    /** The reservation that holds the teacher at this time, or null. */
    static JSONObject holder(State state, JSONObject teacher, LocalDateTime time) {
        for (JSONObject reservation : all(state)) {
            if (!reservation.optBoolean("cancelled") && teacherOf(reservation) == teacher.optInt("id")
                    && reservation.optString("begin_at").equals(SERVER_TIME.format(time))) {
                return reservation;
            }
        }
        return null;
    }

    private static JSONObject reservationAt(State state, JSONObject user, LocalDateTime time) {
        for (JSONObject reservation : mine(state, user)) {
            if (!reservation.optBoolean("cancelled") && reservation.optString("begin_at").equals(SERVER_TIME.format(time))) {
                return reservation;
            }
        }
        return null;
    }

    /** The user's reservations still to come (with this teacher on this day when given). */
    private static int upcoming(State state, JSONObject user, JSONObject teacher, LocalDate day) {
        int count = 0;
        for (JSONObject reservation : mine(state, user)) {
            if (status(state, reservation) <= BEFORE_10MINUTES && (teacher == null
                    || (teacherOf(reservation) == teacher.optInt("id") && reservation.optString("begin_at").startsWith(day.toString())))) {
                count++;
            }
        }
        return count;
    }

    // reservations

    private static List<JSONObject> all(State state) {
        List<JSONObject> reservations = new ArrayList<>();
        JSONArray list = state.list("reservations");
        for (int i = 0; i < list.length(); i++) {
            reservations.add(list.optJSONObject(i));
        }
        return reservations;
    }

    private static List<JSONObject> mine(State state, JSONObject user) {
        List<JSONObject> reservations = new ArrayList<>();
        for (JSONObject reservation : all(state)) {
            if (reservation.optInt("users_id") == user.optInt("users_id")) {
                reservations.add(reservation);
            }
        }
        return reservations;
    }

    /** The teacher who gives the lesson: the substitute once one has taken it over. */
    private static int teacherOf(JSONObject reservation) {
        return reservation.optInt("substitute_teachers_id", reservation.optInt("teachers_id"));
    }

    /** The user's reservation of the request that has not begun yet. */
    private static JSONObject upcomingReservation(State state, JSONObject user, Request request) {
        JSONObject reservation = state.find("reservations", "reservation_id", request.integer("reservation_id", 0));
        if (reservation == null || reservation.optInt("users_id") != user.optInt("users_id")) {
            throw new ApiError("invalid_reservation_id", "No such reservation.");
        }
        if (status(state, reservation) > BEFORE_10MINUTES) {
            throw new ApiError("reservation_can_not_be_changed", "The lesson has begun, is over or was cancelled.");
        }
        return reservation;
    }

    /** Teacher.ReservationState's ordinal of a reservation now. */
    private static int status(State state, JSONObject reservation) {
        if (reservation.optBoolean("cancelled")) {
            return CANCELED;
        }
        LocalDateTime begin = parse(reservation.optString("begin_at"));
        LocalDateTime now = now(state);
        if (!now.isBefore(begin.plusMinutes(LESSON_MINUTES))) {
            return DONE;
        }
        if (!now.isBefore(begin)) {
            return LESSON_TIME;
        }
        if (!now.isBefore(begin.minusMinutes(10))) {
            return BEFORE_10MINUTES;
        }
        return now.isBefore(begin.minusHours(1)) ? RESERVED : BEFORE_1HOUR;
    }

    private static void cancel(State state, JSONObject reservation, String by, int apologyCoin) throws JSONException {
        reservation.put("cancelled", true).put("cancelled_at", SERVER_TIME.format(now(state))).put("cancelled_by", by);
        JSONObject user = state.userById(reservation.optInt("users_id"));
        addCoins(state, user, reservation.optInt("coin") + apologyCoin, "Cancelled reservation");
    }

    /** A row of reservations/list (Teacher.createTeacherFromReservation, TextBook.createTextBookFromReservation). */
    private static JSONObject row(State state, Request request, JSONObject user, JSONObject reservation) throws JSONException {
        int status = status(state, reservation);
        JSONObject teacher = state.find("teachers", "id", teacherOf(reservation));
        JSONObject images = teacher.optJSONObject("images");
        JSONObject row = new JSONObject().put("reservation_id", reservation.optInt("reservation_id"))
                .put("begin_at", reservation.optString("begin_at")).put("reservation_status", status)
                .put("can_cancel", status <= BEFORE_10MINUTES).put("can_change_textbook", status <= BEFORE_10MINUTES ? 1 : 0)
                .put("substitute_teacher_flg", reservation.optInt("substitute_teacher_flg"))
                .put("is_substitute_teacher", reservation.has("substitute_teachers_id") ? 1 : 0)
                .put("favorite", UsersApi.contains(list(State.server(user), "favorite_teachers"), String.valueOf(teacher.optInt("id"))))
                .put("favorite_count", teacher.optInt("favorite_count"))
                .put("teacher", new JSONObject().put("teachers_id", teacher.optInt("id")).put("teachers_name_eng", teacher.optString("name_eng"))
                        .put("teachers_name", teacher.optString("name"))
                        .put("main_image", UsersApi.absolute(request, images != null ? images.optString("main") : ""))
                        .put("counseling_flg", teacher.optInt("counseling_flg")).put("avatar_flg", teacher.optInt("avatar_flg"))
                        .put("avatar_id", teacher.optInt("avatar_id")));
        JSONObject[] textbook = TextbooksApi.find(state, reservation.optInt("connect_id"));
        if (textbook != null) {
            row.put("textbook_chapter", textbook[2].optString("title"))
                    .put("textbook_url", UsersApi.absolute(request, textbook[2].optString("url")))
                    .put("textbook_category_name", categoryName(textbook[0]))
                    .put("textbook_image", UsersApi.absolute(request, textbook[0].optString("image_big")));
        }
        return row;
    }

    // coins and textbooks

    /** What the app's ReservationConfirmFragment charges: the level check is free, Callan half price with the discount. */
    private static int price(JSONObject teacher, JSONObject textbook) {
        if (textbook.optInt("textbook_category_type") == 2 && textbook.optInt("chapter_id") == 2) {
            return 0;
        }
        return teacher.optInt("callan_halfprice_flg") == 1 && isCallan(textbook) ? teacher.optInt("coin") / 2 : teacher.optInt("coin");
    }

    private static boolean isCallan(JSONObject textbook) {
        int type = textbook.optInt("textbook_category_type");
        return type == 2 || type == 5 || type == 6;
    }

    private static String categoryName(JSONObject category) {
        return category.optString(category.has("course_title") ? "course_title" : "category_title");
    }

    private static void addCoins(State state, JSONObject user, int coins, String title) throws JSONException {
        if (coins == 0) {
            return;
        }
        user.put("coin", user.optInt("coin") + coins);
        UsersApi.array(State.server(user), "coin_history").put(new JSONObject().put("date", now(state).toLocalDate().toString())
                .put("title", title).put("coin", coins).put("expires", JSONObject.NULL));
    }

    private static JSONObject teacher(State state, int id) {
        JSONObject teacher = state.find("teachers", "id", id);
        if (teacher == null) {
            throw new ApiError("invalid_teachers_id", "No such teacher.");
        }
        return teacher;
    }

    private static JSONArray list(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);
        return array != null ? array : new JSONArray();
    }

    private static LocalDateTime parse(String time) {
        try {
            return time == null ? null : LocalDateTime.parse(time, SERVER_TIME);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static LocalDateTime now(State state) {
        return Instant.ofEpochMilli(state.now()).atZone(JAPAN).toLocalDateTime();
    }
}
