// Stand-in for the school's SOAP service (the ASP.NET MobileService.asmx the app calls), written
// for this project: the in-memory school it serves, read from school-seed.json on the class path.
package schoolservice;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The stored school. Every list is public and mutable; writes stay in memory (the seed file is
 * never written back). Stored times are "yyyy-MM-dd HH:mm", stored days "yyyy-MM-dd"; replies show
 * them as "dd/MM/yyyy HH:mm" and "dd/MM/yyyy".
 */
public class SchoolData {
    public static final String ZERO_ID = "000000000000000000000000";
    static final DateTimeFormatter STORED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    public static class School { public String id, name, image; public int currentYear, currentTerm; }
    public static class Clazz { public String id, name, homeroomTeacherId = ""; public int grade; }
    public static class Staff {
        public String id, fullName, code = "", phone = "", department = "";
        public int userType; public boolean allowSendSMS; public List<String> classIds = new ArrayList<>();
    }
    public static class Student { public String id, classId, name, index = "", avatar = "", parentPhone = ""; public int fb2Parent; }
    /** A login. personIds: the children (user type 12) or the one staff entry (other types). */
    public static class Account { public String id, username, password; public int userType; public List<String> personIds = new ArrayList<>(); }
    /** A phone with the app installed: deliveries to its account's people go out as app notices. */
    public static class Device { public String username, androidId = "", regId = "", deviceName = "", lastSeen = "", lastAck = ""; }
    public static class Subject { public String id; public Map<String, String> names = new HashMap<>(); }
    /** periods.get(p).get(day): subject id taught in period p+1 on day+1 (Monday first), "" = free. */
    public static class Timetable { public String classId; public Map<String, String> teachers = new HashMap<>(); public List<List<String>> periods = new ArrayList<>(); }
    /** Marks of one student in one subject and term: coefficient 1 and 2 marks and the term exam. */
    public static class MarkSet { public String studentId, subjectId; public int term; public List<Double> hs1 = new ArrayList<>(), hs2 = new ArrayList<>(); public Double exam; }
    /** session 0 whole day, 1 morning, 2 afternoon; code 1 excused, 2 unexcused, 3 late. */
    public static class Absence { public String studentId, date; public int session, code; }
    public static class Template { public String id, comment = "", mark = ""; public int index; }
    /** type 1 week, 2 month, 3 day; period = week number, month or day of year. */
    public static class Review {
        public String studentId, commentText = "", notes = "", mark = "", updatedAt = "", sentAt = "", sentBy = "";
        public int type, year, period; public List<Integer> commentIndexs = new ArrayList<>();
    }
    public static class Attachment { public String name; public int size; }
    /** A sent message; it is also the sending log. kind: text, media, absence, review, checkin. */
    public static class Message {
        public String id, senderId, senderName = "", kind, title = "", content = "", createdAt;
        public int senderUserType; public List<Attachment> attachments = new ArrayList<>();
        public List<String> to = new ArrayList<>(), readBy = new ArrayList<>(); // seed only
    }
    /** status 1 app notice sent, 2 SMS sent, 3 failed, 0 pending; errorText is a label key. */
    public static class Delivery {
        public String messageId, recipientId, name, phone, department, channel, errorText = "";
        public int status, smsCount; public boolean isRead;
    }
    public static class Conversation { public String id, fromUserId, toUserId, createdAt; public int fromUserType, toUserType; public boolean deleted; }
    public static class Feedback {
        public String id, convId, fromUserId, content, createdAt, deviceId = "";
        public int fromUserType; public List<String> seenBy = new ArrayList<>();
    }
    /** type 1 check in, 2 check out. */
    public static class CheckEvent { public String studentId, date, time, trackerId, trackerName = "", lat = "", lng = ""; public int type, trackerType; }

    public School school;
    public Map<String, Integer> appVersions = new HashMap<>();
    public List<Clazz> classes = new ArrayList<>();
    public List<Staff> staff = new ArrayList<>();
    public List<Student> students = new ArrayList<>();
    public List<Account> accounts = new ArrayList<>();
    public List<Device> devices = new ArrayList<>();
    public List<Subject> subjects = new ArrayList<>();
    public List<Timetable> timetables = new ArrayList<>();
    public List<MarkSet> marks = new ArrayList<>();
    public List<Absence> absences = new ArrayList<>();
    public List<Template> templates = new ArrayList<>();
    public List<Review> reviews = new ArrayList<>();
    public List<Message> messages = new ArrayList<>();
    public List<Delivery> deliveries = new ArrayList<>();
    public List<Conversation> conversations = new ArrayList<>();
    public List<Feedback> feedback = new ArrayList<>();
    public List<CheckEvent> checkEvents = new ArrayList<>();
    /** The app's strings per language code ("en", "cam"), answered by GetResourceByLanguage. */
    public Map<String, Map<String, String>> lang = new HashMap<>();
    /** The server's own wording per language (roles, sessions, message texts); "en" is the fallback. */
    public Map<String, Map<String, String>> labels = new HashMap<>();

    /** "Now" for every stamp the server writes; tests may replace it. */
    public transient Clock clock = Clock.systemDefaultZone();
    /** Uploaded avatars by file name. */
    public transient Map<String, byte[]> avatars = new HashMap<>();
    /** Last language a user asked in, for UpdateReadMessage which sends none. */
    transient Map<String, String> lastLang = new HashMap<>();
    private transient long seq = 0x1000;

    public static SchoolData load() {
        try (Reader r = new InputStreamReader(SchoolData.class.getResourceAsStream("/school-seed.json"), StandardCharsets.UTF_8)) {
            SchoolData d = new Gson().fromJson(r, SchoolData.class);
            for (Message m : d.messages) {
                d.deliver(m, m.to);
                for (Delivery v : d.deliveries) if (v.messageId.equals(m.id) && m.readBy.contains(v.recipientId)) v.isRead = true;
            }
            return d;
        } catch (Exception e) {
            throw new IllegalStateException("school-seed.json not readable", e);
        }
    }

    // ---- look-ups
    static <T> T find(List<T> list, Predicate<T> p) { for (T t : list) if (p.test(t)) return t; return null; }
    Student student(String id) { return find(students, s -> s.id.equals(id)); }
    Staff staff(String id) { return find(staff, s -> s.id.equals(id)); }
    Clazz clazz(String id) { return find(classes, c -> c.id.equals(id)); }
    Message message(String id) { return find(messages, m -> m.id.equals(id)); }
    Conversation conversation(String id) { return find(conversations, c -> c.id.equals(id)); }
    Account accountOf(String personId) { return find(accounts, a -> a.personIds.contains(personId)); }
    Clazz homeroom(String staffId) { return find(classes, c -> c.homeroomTeacherId.equals(staffId)); }
    String className(String id) { Clazz c = clazz(id); return c == null ? "" : c.name; }
    String staffName(String id) { Staff s = id == null ? null : staff(id); return s == null ? "" : s.fullName; }

    List<Student> studentsOf(String classId) {
        return students.stream().filter(s -> s.classId.equals(classId))
                .sorted(Comparator.comparingInt(s -> num(s.index))).collect(Collectors.toList());
    }

    /** Admins (2, 9) see every class; others the classes they are assigned. */
    List<Clazz> classesOf(Staff st) {
        if (st.userType == 2 || st.userType == 9) return classes;
        return classes.stream().filter(c -> st.classIds.contains(c.id)).collect(Collectors.toList());
    }

    int typeOf(String id) { Staff s = staff(id); return s != null ? s.userType : student(id) != null ? 12 : 0; }

    /** Display name of a user id: staff name, or "Parent of <child>" for a student id. */
    String nameOf(String id, String lng) {
        Student s = student(id);
        return s != null ? String.format(label(lng, "parent_of"), s.name) : staffName(id);
    }

    String subjectName(String id, String lng) {
        Subject s = find(subjects, x -> x.id.equals(id));
        if (s == null) return id;
        return s.names.getOrDefault(lng, s.names.getOrDefault("en", id));
    }

    String label(String lng, String key) {
        Map<String, String> l = labels.get(lng);
        String v = l == null ? null : l.get(key);
        if (v == null) v = labels.get("en").get(key);
        return v == null ? key : v;
    }

    MarkSet markSet(String studentId, String subjectId, int term) {
        return find(marks, m -> m.studentId.equals(studentId) && m.subjectId.equals(subjectId) && m.term == term);
    }

    Absence absence(String studentId, LocalDate day, int session) {
        String d = day.toString();
        return find(absences, a -> a.studentId.equals(studentId) && a.date.equals(d) && a.session == session);
    }

    Review review(String studentId, int type, int year, int period) {
        return find(reviews, r -> r.studentId.equals(studentId) && r.type == type && r.year == year && r.period == period);
    }

    /** The review of that period, created when missing; null for an unknown student. */
    Review reviewFor(String studentId, int type, int year, int period) {
        if (student(studentId) == null) return null;
        Review r = review(studentId, type, year, period);
        if (r == null) {
            r = new Review();
            r.studentId = studentId; r.type = type; r.year = year; r.period = period;
            reviews.add(r);
        }
        r.updatedAt = stamp(); r.sentAt = ""; r.sentBy = "";
        return r;
    }

    List<Template> sortedTemplates() {
        return templates.stream().sorted(Comparator.comparingInt(t -> t.index)).collect(Collectors.toList());
    }

    List<Feedback> feedbackOf(String convId) {
        return feedback.stream().filter(f -> f.convId.equals(convId)).collect(Collectors.toList());
    }

    String lastActivity(Conversation c) {
        List<Feedback> fs = feedbackOf(c.id);
        return fs.isEmpty() ? c.createdAt : fs.get(fs.size() - 1).createdAt;
    }

    /** Latest open conversation between two users, either direction; ZERO_ID when none. */
    String lastConversation(String a, String b) {
        return conversations.stream().filter(c -> !c.deleted && (c.fromUserId.equals(a) && c.toUserId.equals(b)
                        || c.fromUserId.equals(b) && c.toUserId.equals(a)))
                .max(Comparator.comparing(this::lastActivity)).map(c -> c.id).orElse(ZERO_ID);
    }

    // ---- sending
    /** Stores a message from senderId and one delivery per known recipient. */
    Message send(String senderId, String kind, String title, String content, Collection<String> recipientIds) {
        Message m = new Message();
        m.id = newId("6a"); m.senderId = senderId; m.senderName = staffName(senderId); m.senderUserType = typeOf(senderId);
        m.kind = kind; m.title = title; m.content = content; m.createdAt = stamp();
        messages.add(m);
        deliver(m, recipientIds);
        return m;
    }

    /**
     * A student stands for its parent. Someone whose account has a registered device gets an app
     * notice; else an SMS to the phone on file (1 part up to 160 characters, 153 per part above);
     * with neither the delivery fails.
     */
    void deliver(Message m, Collection<String> recipientIds) {
        for (String id : new LinkedHashSet<>(recipientIds)) {
            Student s = student(id);
            Staff st = s == null ? staff(id) : null;
            if (s == null && st == null) continue;
            Delivery v = new Delivery();
            v.messageId = m.id; v.recipientId = id;
            v.name = s != null ? s.name : st.fullName;
            v.phone = s != null ? s.parentPhone : st.phone;
            v.department = s != null ? className(s.classId) : st.department;
            Account a = accountOf(id);
            if (a != null && find(devices, d -> d.username.equals(a.username)) != null) {
                v.status = 1; v.channel = "OTT";
            } else if (!v.phone.isEmpty()) {
                int len = m.content.length();
                v.status = 2; v.channel = "SMS"; v.smsCount = len <= 160 ? 1 : (len + 152) / 153;
            } else {
                v.status = 3; v.channel = "SMS"; v.errorText = "err_no_phone";
            }
            deliveries.add(v);
        }
    }

    List<Delivery> deliveriesOf(String messageId) {
        return deliveries.stream().filter(v -> v.messageId.equals(messageId)).collect(Collectors.toList());
    }

    // ---- ids, clock, dates, weeks
    String newId(String prefix) { return prefix + String.format("%022x", ++seq); }
    LocalDateTime now() { return LocalDateTime.now(clock); }
    String stamp() { return now().format(STORED); }
    static String shown(String stored) { return stored == null || stored.isEmpty() ? "" : LocalDateTime.parse(stored, STORED).format(SHOWN); }
    static int num(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }

    static LocalDate day(int year, int month, int day) {
        try { return LocalDate.of(year, month, day); } catch (Exception e) { return null; }
    }

    static LocalDate parseDay(String s) {
        try { return LocalDate.parse(s.trim(), DAY); } catch (Exception e) { return null; }
    }

    /** Monday of week 1 of a year: the week holding 1 January. */
    static LocalDate week1(int year) { return LocalDate.of(year, 1, 1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)); }

    /** {"source":[{"Text":"12 (16/03 - 22/03)","Value":12}...],"selected":week of today or 0}. */
    Map<String, Object> weeks(int year) {
        List<Map<String, Object>> source = new ArrayList<>();
        LocalDate today = now().toLocalDate(), end = LocalDate.of(year, 12, 31);
        DateTimeFormatter dm = DateTimeFormatter.ofPattern("dd/MM");
        int selected = 0, n = 1;
        for (LocalDate d = week1(year); !d.isAfter(end); d = d.plusWeeks(1), n++) {
            Map<String, Object> w = new LinkedHashMap<>();
            w.put("Text", n + " (" + d.format(dm) + " - " + d.plusDays(6).format(dm) + ")");
            w.put("Value", n);
            source.add(w);
            if (today.getYear() == year && !today.isBefore(d) && !today.isAfter(d.plusDays(6))) selected = n;
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("source", source);
        r.put("selected", selected);
        return r;
    }

    static int period(int type, int month, int week, int day) { return type == 1 ? week : type == 2 ? month : day; }

    static LocalDate periodStart(Review r) {
        try {
            return r.type == 1 ? week1(r.year).plusWeeks(r.period - 1)
                    : r.type == 2 ? LocalDate.of(r.year, r.period, 1) : LocalDate.ofYearDay(r.year, r.period);
        } catch (Exception e) {
            return LocalDate.of(r.year, 1, 1);
        }
    }

    /** "Week 12 (16/03 - 22/03/2026)", "03/2026" or "16/03/2026". */
    String periodLabel(String lng, Review r) {
        LocalDate d = periodStart(r);
        if (r.type == 1)
            return label(lng, "week") + " " + r.period + " (" + d.format(DateTimeFormatter.ofPattern("dd/MM")) + " - " + d.plusDays(6).format(DAY) + ")";
        return r.type == 2 ? d.format(DateTimeFormatter.ofPattern("MM/yyyy")) : d.format(DAY);
    }
}
