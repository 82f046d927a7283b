// Stand-in for the school's SOAP service (the ASP.NET MobileService.asmx the app calls), written
// for this project: the operations, each computing its reply from the stored school.
package schoolservice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.*;
import java.util.stream.Collectors;

import schoolservice.SchoolData.*;

/**
 * The operation table: SOAP operation name to handler. A handler gets the request's parameters by
 * element name and returns the text of &lt;OpResult&gt; (JSON, or a plain string for
 * CreateConversation and UploadStudentAvatar). JSON keys and types are the ones the app's parsers
 * read: strings never null, list replies always {"ret":[...]}. Tokens are not checked.
 */
final class Operations {
    interface Op { String run(P p); }

    /** Request parameters: a missing or nil element reads as "" (text) or 0 (number). */
    static final class P {
        final Map<String, String> m;
        P(Map<String, String> m) { this.m = m; }
        String s(String k) { String v = m.get(k); return v == null ? "" : v; }
        int i(String k) { return SchoolData.num(s(k)); }
        /** Ids joined by separators; empty parts and the app's "all" header row are dropped. */
        List<String> ids(String k) {
            return Arrays.stream(s(k).split("[,*]")).map(String::trim)
                    .filter(x -> !x.isEmpty() && !x.equals("all")).distinct().collect(Collectors.toList());
        }
        String lang() { String l = s("languageCode"); return l.isEmpty() ? "en" : l; }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final String[] CODES = {"", "P", "NP", "L"};

    static String json(Object o) { return GSON.toJson(o); }
    static String ret(Object v) { return json(m("ret", v)); }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return r;
    }

    static String fmt(double v) { return BigDecimal.valueOf(v).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString(); }
    static String join(List<Double> l) { return l.stream().map(Operations::fmt).collect(Collectors.joining(" ")); }

    static Map<String, Op> table(SchoolData d) {
        Map<String, Op> t = new HashMap<>();

        // ---- session and devices
        t.put("MobileLogin", p -> {
            Account a = SchoolData.find(d.accounts, x -> x.username.equals(p.s("username")));
            if (a == null || !a.password.equals(p.s("password")))
                return json(m("result", "0", "userType", 0, "userId", ""));
            Device v = SchoolData.find(d.devices, x -> x.username.equals(a.username) && x.androidId.equals(p.s("androidId")));
            if (v == null) { v = new Device(); v.username = a.username; v.androidId = p.s("androidId"); d.devices.add(v); }
            v.regId = p.s("regId"); v.deviceName = p.s("deviceName"); v.lastSeen = d.stamp();
            School sc = d.school;
            List<Object> students = new ArrayList<>();
            Map<String, Object> r = m("result", "1", "userType", a.userType, "userId", a.userType == 12 ? a.id : a.personIds.get(0), "students", students);
            if (a.userType == 12) {
                for (String id : a.personIds) {
                    Student s = d.student(id);
                    if (s != null) students.add(m("id", s.id, "name", s.name, "className", d.className(s.classId), "schoolName", sc.name,
                            "currentTerm", sc.currentTerm, "currentYear", sc.currentYear, "schoolImage", sc.image, "schoolId", sc.id,
                            "fb2Parent", s.fb2Parent, "avatar", s.avatar));
                }
            } else {
                Staff st = d.staff(a.personIds.get(0));
                List<Clazz> cs = d.classesOf(st);
                Clazz home = d.homeroom(st.id);
                r.put("teacher", m("id", st.id, "name", st.fullName, "className", home == null ? "" : home.name, "schoolName", sc.name,
                        "currentTerm", sc.currentTerm, "currentYear", sc.currentYear, "allowSendSMS", st.allowSendSMS, "schoolId", sc.id,
                        "classIds", cs.stream().map(c -> c.id).collect(Collectors.toList()),
                        "weekResult", json(d.weeks(d.now().getYear())),
                        "lstClass", cs.stream().map(c -> m("Id", c.id, "Name", c.name)).collect(Collectors.toList())));
            }
            return json(r);
        });
        t.put("MobileLogout", p -> ret(d.devices.removeIf(v -> v.username.equals(p.s("username")) && v.regId.equals(p.s("regId"))) ? 1 : 0));
        t.put("RegisterDevice", p -> {
            Device v = SchoolData.find(d.devices, x -> x.username.equals(p.s("username")) && x.androidId.equals(p.s("deviceId")));
            if (v == null) { v = new Device(); v.username = p.s("username"); v.androidId = p.s("deviceId"); d.devices.add(v); }
            v.regId = p.s("regid"); v.deviceName = p.s("deviceName"); v.lastSeen = d.stamp();
            return ret(1);
        });
        t.put("UpdateMobileStatus", p -> {
            Device v = SchoolData.find(d.devices, x -> x.androidId.equals(p.s("deviceId")));
            if (v != null) v.lastSeen = d.stamp();
            return ret(v == null ? 0 : 1);
        });
        t.put("UpdateMobileSMS", p -> {
            Device v = SchoolData.find(d.devices, x -> x.androidId.equals(p.s("id")));
            if (v != null) { v.lastAck = p.s("token"); v.lastSeen = d.stamp(); }
            return ret(v == null ? 0 : 1);
        });
        t.put("ssaplrdeLang", p -> { // change password: wpdf new password, rwpdf its repetition, idaskdfkj the person
            String lng = p.lang(), pw = p.s("wpdf");
            Account a = d.accountOf(p.s("idaskdfkj"));
            String err = pw.isEmpty() ? "pw_empty" : !pw.equals(p.s("rwpdf")) ? "pw_mismatch" : a == null ? "pw_unknown" : null;
            if (err != null) return json(m("ret", 0, "message", d.label(lng, err)));
            a.password = pw;
            return json(m("ret", 1, "message", d.label(lng, "pw_ok")));
        });

        // ---- reference
        t.put("GetResourceByLanguage", p -> {
            List<Object> r = new ArrayList<>();
            d.lang.getOrDefault(p.s("LanguageCode"), Map.of()).forEach((k, v) -> r.add(m("key", k, "value", v)));
            return ret(r);
        });
        t.put("GetVersion", p -> {
            Integer latest = d.appVersions.get(p.s("type"));
            return ret(latest != null && p.i("versionCode") < latest ? 1 : 0);
        });
        t.put("GetListWeekOfYear", p -> json(d.weeks(p.i("year"))));

        // ---- directory
        t.put("GetListClass", p -> ret(!d.school.id.equals(p.s("schoolId")) ? List.of() : d.classes.stream()
                .map(c -> m("Id", c.id, "Name", c.name, "Grade", c.grade, "StudentCount", d.studentsOf(c.id).size(),
                        "HomeroomTeacher", d.staffName(c.homeroomTeacherId))).collect(Collectors.toList())));
        t.put("GetStudentByClass", p -> { // the teacher's homeroom class, else all the teacher's classes
            Staff st = d.staff(p.s("teacherId"));
            if (st == null) return ret(List.of());
            Clazz home = d.homeroom(st.id);
            return ret(studentRows(d, home != null ? List.of(home) : d.classesOf(st)));
        });
        t.put("GetStudentByClassId", p -> ret(studentRows(d, d.classes.stream().filter(c -> c.id.equals(p.s("clsId"))).collect(Collectors.toList()))));
        t.put("GetListStudentByClassIds", p -> {
            List<Object> r = new ArrayList<>();
            for (String cid : p.ids("classIds"))
                for (Student s : d.studentsOf(cid)) r.add(m("id", s.id, "name", s.name, "classId", s.classId, "className", d.className(cid)));
            return ret(r);
        });
        t.put("GetListStaffsLang", p -> ret(!d.school.id.equals(p.s("schoolId")) ? List.of()
                : d.staff.stream().map(st -> staffRow(d, st, p.lang(), "")).collect(Collectors.toList())));
        t.put("GetListStaffsConversationNew_Lang", p -> { // who userId may write to
            String me = p.s("userId");
            Student s = d.student(me);
            Set<String> teachers = new HashSet<>();
            if (s != null) {
                Clazz c = d.clazz(s.classId);
                if (c != null) teachers.add(c.homeroomTeacherId);
                for (Timetable tt : d.timetables) if (tt.classId.equals(s.classId)) teachers.addAll(tt.teachers.values());
            }
            return ret(d.staff.stream()
                    .filter(st -> s != null ? teachers.contains(st.id) || st.userType == 2 || st.userType == 9 : !st.id.equals(me))
                    .map(st -> staffRow(d, st, p.lang(), d.lastConversation(me, st.id))).collect(Collectors.toList()));
        });
        t.put("UploadStudentAvatar", p -> {
            Student s = d.student(p.s("studentId"));
            if (s == null) throw new IllegalArgumentException("Unknown student " + p.s("studentId"));
            byte[] bytes = Base64.getMimeDecoder().decode(p.s("imgEncode"));
            String name = p.s("filename").replaceAll("[^A-Za-z0-9._-]", "");
            if (name.isEmpty() || name.startsWith(".")) name = System.currentTimeMillis() + ".png";
            d.avatars.put(name, bytes);
            s.avatar = name;
            return name;
        });

        // ---- academic
        t.put("GetStudentSchedule_Lang", p -> {
            Student s = d.student(p.s("studentId"));
            Timetable tt = s == null ? null : SchoolData.find(d.timetables, x -> x.classId.equals(s.classId));
            List<Object> r = new ArrayList<>();
            if (tt != null) for (int i = 0; i < tt.periods.size(); i++) {
                List<Object> lst = new ArrayList<>();
                for (String sub : tt.periods.get(i))
                    lst.add(sub.isEmpty() ? m("Id", "", "Name", "") : m("Id", d.subjectName(sub, p.lang()), "Name", d.staffName(tt.teachers.get(sub))));
                r.add(m("part", i + 1, "lst", lst));
            }
            return ret(r);
        });
        t.put("GetMarkByStudentLang", p -> {
            Student s = d.student(p.s("studentId"));
            if (s == null) return ret(List.of());
            int term = p.i("Term") <= 0 ? d.school.currentTerm : p.i("Term");
            List<Object> r = new ArrayList<>();
            for (String sub : subjectsOf(d, s.classId)) {
                MarkSet ms = d.markSet(s.id, sub, term);
                Double avg = average(ms);
                r.add(m("Id", sub, "Name", d.subjectName(sub, p.lang()), "HS1", ms == null ? "" : join(ms.hs1), "HS2", ms == null ? "" : join(ms.hs2),
                        "THIHK", ms == null || ms.exam == null ? "" : fmt(ms.exam), "THBK", avg == null ? "" : fmt(avg)));
            }
            return ret(r);
        });
        t.put("GetStudyResult", p -> { // no language is sent: English labels
            Student s = d.student(p.s("studentId"));
            if (s == null) return ret(List.of());
            List<Student> mates = d.studentsOf(s.classId);
            long unexcused = d.absences.stream().filter(a -> a.studentId.equals(s.id) && a.code == 2).count();
            List<Object> r = new ArrayList<>();
            for (int term : d.marks.stream().filter(x -> x.studentId.equals(s.id)).map(x -> x.term).distinct().sorted().collect(Collectors.toList())) {
                Double avg = termAverage(d, s, term);
                if (avg == null) continue;
                long rank = 1 + mates.stream().map(x -> termAverage(d, x, term)).filter(x -> x != null && x > avg).count();
                int hl = avg >= 8 ? 1 : avg >= 6.5 ? 2 : avg >= 5 ? 3 : 4;
                r.add(m("Term", term, "HL", d.label("en", "hl_" + hl), "HK", d.label("en", "hk_" + (unexcused == 0 ? 1 : unexcused <= 2 ? 2 : 3)),
                        "DH", hl <= 2 ? d.label("en", "dh_" + hl) : "", "XH", rank + "/" + mates.size(), "DTBCM", fmt(avg)));
            }
            return ret(r);
        });

        // ---- attendance
        t.put("GetStudentAbsence", p -> ret(d.absences.stream().filter(a -> a.studentId.equals(p.s("studentId")))
                .sorted(Comparator.comparing((Absence a) -> a.date).reversed().thenComparingInt(a -> a.session))
                .map(a -> {
                    LocalDate dt = LocalDate.parse(a.date);
                    return m("DOW", dt.getDayOfWeek().getValue() % 7 + 1, "Month", dt.getMonthValue(), "Year", dt.getYear(),
                            "Val", a.code, "DayType", a.session, "Day", dt.getDayOfMonth());
                }).collect(Collectors.toList())));
        t.put("GetListAbsenceByClass", p -> { // type = session; day = day of month
            LocalDate dt = SchoolData.day(p.i("year"), p.i("month"), p.i("day"));
            if (dt == null) return ret(List.of());
            return ret(d.studentsOf(p.s("classId")).stream().map(s -> {
                Absence a = d.absence(s.id, dt, p.i("type"));
                return m("StudentId", s.id, "StudentName", s.name, "Index", s.index, "Value", a == null ? "" : CODES[a.code]);
            }).collect(Collectors.toList()));
        });
        t.put("UpdateAbsence", p -> { // absenceType 0 clears, 1..3 sets the code for (day, session type)
            LocalDate dt = SchoolData.day(p.i("year"), p.i("month"), p.i("day"));
            String id = p.s("studentId");
            if (dt == null || d.student(id) == null) return ret(0);
            Absence a = d.absence(id, dt, p.i("type"));
            int code = p.i("absenceType");
            if (code < 1 || code > 3) d.absences.remove(a);
            else {
                if (a == null) { a = new Absence(); a.studentId = id; a.date = dt.toString(); a.session = p.i("type"); d.absences.add(a); }
                a.code = code;
            }
            return ret(1);
        });
        t.put("SendAbsence_Lang", p -> {
            LocalDate dt = SchoolData.day(p.i("year"), p.i("month"), p.i("day"));
            String lng = p.lang();
            int sent = 0;
            for (String id : p.ids("studentIds")) {
                Student s = d.student(id);
                Absence a = dt == null || s == null ? null : d.absence(id, dt, p.i("type"));
                if (a == null) continue;
                d.send(p.s("userId"), "absence", d.label(lng, "title_absence"), String.format(d.label(lng, "msg_absence"), s.name,
                        d.label(lng, "absence_" + a.code), dt.format(SchoolData.DAY), d.label(lng, "session_" + a.session)), List.of(id));
                sent++;
            }
            return ret(sent > 0 ? 1 : 0);
        });

        // ---- reviews
        t.put("GetListCommentForm", p -> ret(d.sortedTemplates().stream()
                .map(x -> m("Id", x.id, "Mark", x.mark, "Comment", x.comment, "Index", String.valueOf(x.index))).collect(Collectors.toList())));
        t.put("GetReviewMarkByClass", p -> {
            int per = SchoolData.period(p.i("type"), p.i("month"), p.i("week"), p.i("day"));
            return ret(d.studentsOf(p.s("classId")).stream().map(s -> {
                Review r = d.review(s.id, p.i("type"), p.i("year"), per);
                return m("Id", s.id, "StudentName", s.name, "Index", s.index, "CommentText", r == null ? "" : r.commentText,
                        "Notes", r == null ? "" : r.notes, "CommentIndexs", r == null ? List.of() : r.commentIndexs);
            }).collect(Collectors.toList()));
        });
        t.put("UpdateReviewMarkFullByStudent", p -> { // commentIndexs: positions in GetListCommentForm's list
            Review r = d.reviewFor(p.s("studentId"), p.i("type"), p.i("year"), SchoolData.period(p.i("type"), p.i("month"), p.i("week"), p.i("day")));
            if (r == null) return ret(0);
            List<Template> ts = d.sortedTemplates();
            r.commentIndexs = p.ids("commentIndexs").stream().map(SchoolData::num).filter(i -> i >= 0 && i < ts.size()).distinct().collect(Collectors.toList());
            r.commentText = r.commentIndexs.stream().map(i -> ts.get(i).comment).collect(Collectors.joining(", "));
            r.mark = r.commentIndexs.stream().map(i -> ts.get(i).mark).filter(x -> !x.isEmpty()).collect(Collectors.joining(", "));
            r.notes = p.s("notes").equals("-1") ? "" : p.s("notes");
            return ret(1);
        });
        t.put("UpdateReviewMarkByStudentIds", p -> { // the group "additional remark": Notes of each listed student
            int n = 0;
            for (String id : p.ids("studentIds")) {
                Review r = d.reviewFor(id, p.i("type"), p.i("year"), SchoolData.period(p.i("type"), p.i("month"), p.i("week"), p.i("day")));
                if (r != null) { r.notes = p.s("content"); n++; }
            }
            return ret(n > 0 ? 1 : 0);
        });
        t.put("UpdateReviewMarkByStudent", p -> {
            Review r = d.reviewFor(p.s("studentId"), p.i("type"), p.i("year"), SchoolData.period(p.i("type"), p.i("month"), p.i("week"), p.i("day")));
            if (r == null) return ret(0);
            r.notes = p.s("notes");
            if (!p.s("content").isEmpty()) r.commentText = p.s("content");
            return ret(1);
        });
        t.put("SendReviewMark", p -> { // no language is sent: English texts
            int per = SchoolData.period(p.i("type"), p.i("month"), p.i("week"), p.i("day")), sent = 0;
            for (String id : p.ids("studentIds")) {
                Review r = d.review(id, p.i("type"), p.i("year"), per);
                Student s = d.student(id);
                if (r == null || s == null) continue;
                r.sentAt = d.stamp(); r.sentBy = p.s("userId");
                String text = r.commentText + (r.notes.isEmpty() ? "" : (r.commentText.isEmpty() ? "" : ". ") + r.notes);
                d.send(p.s("userId"), "review", d.label("en", "title_review"),
                        String.format(d.label("en", "msg_review"), s.name, d.periodLabel("en", r), text), List.of(id));
                sent++;
            }
            return ret(sent > 0 ? 1 : 0);
        });
        t.put("GetStudentReviewMark_Lang", p -> ret(d.reviews.stream().filter(r -> r.studentId.equals(p.s("studentId")) && !r.sentAt.isEmpty())
                .sorted(Comparator.comparing(SchoolData::periodStart).reversed())
                .map(r -> m("First", d.periodLabel(p.lang(), r), "Second", r.commentText, "Third", r.notes, "Fourth", r.mark, "ReviewType", r.type))
                .collect(Collectors.toList())));

        // ---- messages and sending logs
        t.put("SendMessageToStudent", p -> sendText(d, p.s("uId"), p.ids("ids"), p.s("message")));
        t.put("SendMessageToClasses", p -> sendText(d, p.s("userid"), classStudents(d, p.ids("ids")), p.s("message")));
        t.put("SendMessageToStaff", p -> sendText(d, p.s("userid"), p.ids("ids"), p.s("message")));
        t.put("SendMediaMessage", p -> sendMedia(d, p, p.ids("studentIds")));
        t.put("SendMediaMessageForClass", p -> sendMedia(d, p, classStudents(d, p.ids("classIds"))));
        t.put("GetListSendingLogLang", p -> { // admins (2, 9) see every log of the school
            LocalDate from = SchoolData.parseDay(p.s("fromdate")), to = SchoolData.parseDay(p.s("todate"));
            if (from == null || to == null) return ret(List.of());
            boolean all = p.i("userType") == 2 || p.i("userType") == 9;
            return ret(d.messages.stream().filter(x -> all || x.senderId.equals(p.s("userId")))
                    .filter(x -> { LocalDate dt = LocalDateTime.parse(x.createdAt, SchoolData.STORED).toLocalDate(); return !dt.isBefore(from) && !dt.isAfter(to); })
                    .sorted(Comparator.comparing((Message x) -> x.createdAt).reversed()).map(x -> {
                        List<Delivery> vs = d.deliveriesOf(x.id);
                        return m("Id", x.id, "SenderName", x.senderName, "DateSent", SchoolData.shown(x.createdAt),
                                "OTTSuccessCount", vs.stream().filter(v -> v.status == 1).count(), "SuccessCount", vs.stream().filter(v -> v.status == 2).count(),
                                "FailureCount", vs.stream().filter(v -> v.status == 3).count(), "AllCount", vs.size(),
                                "IsSMSPending", vs.stream().anyMatch(v -> v.status == 0));
                    }).collect(Collectors.toList()));
        });
        t.put("GetLogDetailLang", p -> logDetail(d, p.s("logid"), p.i("type"), p.lang())); // type 0 all, 1 sent, 2 failed, 3 pending
        t.put("GetErrorLog", p -> logDetail(d, p.s("logid"), 2, "en"));
        t.put("GetSendingMessageLang", p -> {
            d.lastLang.put(p.s("userId"), p.lang());
            return inbox(d, p.s("userId"), p.lang());
        });
        t.put("UpdateReadMessage", p -> { // answers the whole inbox again
            String me = p.s("studentId");
            d.deliveries.stream().filter(v -> v.recipientId.equals(me) && v.messageId.equals(p.s("messageId"))).forEach(v -> v.isRead = true);
            return inbox(d, me, d.lastLang.getOrDefault(me, "en"));
        });
        t.put("GetListMsgByUserId", p -> ret(received(d, p.s("userId"), true).stream().map(v -> {
            Message x = d.message(v.messageId);
            return m("Id", x.id, "Content", x.content, "Title", x.title, "DateCreated", SchoolData.shown(x.createdAt), "IsRead", v.isRead);
        }).collect(Collectors.toList())));

        // ---- conversations
        t.put("GetConversation_Lang", p -> { // admins (2, 9) see all, others their own; seens = unread for curUserId
            String me = p.s("curUserId");
            boolean all = p.i("userType") == 2 || p.i("userType") == 9;
            return ret(d.conversations.stream().filter(c -> !c.deleted && (all || c.fromUserId.equals(me) || c.toUserId.equals(me)))
                    .sorted(Comparator.comparing(d::lastActivity).reversed()).map(c -> {
                        List<Feedback> fs = d.feedbackOf(c.id);
                        Feedback first = fs.isEmpty() ? null : fs.get(0), last = fs.isEmpty() ? null : fs.get(fs.size() - 1);
                        return m("id", c.id, "toUserId", c.toUserId, "message", first == null ? "" : first.content,
                                "lastFeedBackMessage", last == null ? "" : last.content, "dateReceived", SchoolData.shown(c.createdAt),
                                "fromUserId", c.fromUserId, "toUserName", d.nameOf(c.toUserId, p.lang()), "fromUserName", d.nameOf(c.fromUserId, p.lang()),
                                "toUserType", c.toUserType, "fromUserType", c.fromUserType,
                                "seens", fs.stream().filter(f -> !f.fromUserId.equals(me) && !f.seenBy.contains(me)).count(),
                                "lastFeedBackDate", SchoolData.shown(d.lastActivity(c)));
                    }).collect(Collectors.toList()));
        });
        t.put("GetListFeedbackOfConversation_Lang", p -> { // oldest first; reading marks them seen
            String me = p.s("curUserId");
            return ret(d.feedbackOf(p.s("convId")).stream().map(f -> {
                if (!f.seenBy.contains(me)) f.seenBy.add(me);
                return m("id", f.id, "dateCreated", SchoolData.shown(f.createdAt), "message", f.content, "isMe", f.fromUserId.equals(me) ? 1 : 0,
                        "fromUserId", f.fromUserId, "fromUserName", d.nameOf(f.fromUserId, p.lang()));
            }).collect(Collectors.toList()));
        });
        t.put("CreateConversation", p -> { // appends to convId, or opens a new conversation; answers its id
            Conversation c = d.conversation(p.s("convId"));
            if (c == null) {
                c = new Conversation();
                c.id = d.newId("6c"); c.fromUserId = p.s("fromUserId"); c.fromUserType = p.i("fromUserType");
                c.toUserId = p.s("toUserId"); c.toUserType = p.i("toUserType"); c.createdAt = d.stamp();
                d.conversations.add(c);
            }
            c.deleted = false;
            Feedback f = new Feedback();
            f.id = d.newId("6f"); f.convId = c.id; f.fromUserId = p.s("fromUserId"); f.fromUserType = p.i("fromUserType");
            f.content = p.s("message"); f.createdAt = d.stamp(); f.deviceId = p.s("deviceId"); f.seenBy.add(f.fromUserId);
            d.feedback.add(f);
            return c.id;
        });
        t.put("DeleteConversation", p -> {
            int n = 0;
            for (String id : p.ids("ids")) { Conversation c = d.conversation(id); if (c != null) { c.deleted = true; n++; } }
            return ret(n > 0 ? 1 : 0);
        });

        // ---- check in / check out
        t.put("GetListBusTracking", p -> { // type 1 in, 2 out; CheckTime "" = not yet
            LocalDate dt = SchoolData.parseDay(p.s("date"));
            List<Object> r = new ArrayList<>();
            if (dt != null) for (String cid : p.ids("classIds")) for (Student s : d.studentsOf(cid)) {
                CheckEvent e = checkEvent(d, s.id, dt, p.i("type"));
                r.add(m("StudentId", s.id, "StudentName", s.name, "ClassId", cid, "ClassName", d.className(cid), "SchoolId", d.school.id,
                        "TrackerId", e == null ? "" : e.trackerId, "Lat", e == null ? "" : e.lat, "Lng", e == null ? "" : e.lng,
                        "CheckTime", e == null ? "" : SchoolData.shown(e.date + " " + e.time), "Type", p.i("type"), "TrackerType", e == null ? 0 : e.trackerType));
            }
            return ret(r);
        });
        t.put("SentCheckInOut", p -> { // records now for each student and tells the parent
            LocalDateTime now = d.now();
            int type = p.i("type") == 2 ? 2 : 1, n = 0;
            String lng = p.lang();
            for (String id : p.ids("studentIds")) {
                Student s = d.student(id);
                if (s == null) continue;
                CheckEvent e = checkEvent(d, id, now.toLocalDate(), type);
                if (e == null) { e = new CheckEvent(); e.studentId = id; e.date = now.toLocalDate().toString(); e.type = type; d.checkEvents.add(e); }
                e.time = now.format(SchoolData.STORED).substring(11); e.trackerId = p.s("userId"); e.trackerType = p.i("ut"); e.trackerName = p.s("fullname");
                d.send(p.s("userId"), "checkin", d.label(lng, "title_check"),
                        String.format(d.label(lng, "msg_check_" + type), s.name, now.format(SchoolData.SHOWN)), List.of(id));
                n++;
            }
            return ret(n > 0 ? 1 : 0);
        });
        return t;
    }

    static List<Map<String, Object>> studentRows(SchoolData d, List<Clazz> cs) {
        List<Map<String, Object>> r = new ArrayList<>();
        for (Clazz c : cs) for (Student s : d.studentsOf(c.id)) r.add(m("Name", s.name, "Phone", s.parentPhone, "Id", s.id, "Index", s.index));
        return r;
    }

    static Map<String, Object> staffRow(SchoolData d, Staff st, String lng, String convId) {
        return m("Id", st.id, "FullName", st.fullName, "Type", d.label(lng, "role_" + st.userType), "Code", st.code, "MainMobiphoneNo", st.phone,
                "DepartmentName", st.department, "LastConversationId", convId, "UserType", st.userType);
    }

    static List<String> classStudents(SchoolData d, List<String> classIds) {
        return classIds.stream().flatMap(c -> d.studentsOf(c).stream()).map(s -> s.id).collect(Collectors.toList());
    }

    /** Subjects taught in a class, in timetable order. */
    static List<String> subjectsOf(SchoolData d, String classId) {
        Set<String> r = new LinkedHashSet<>();
        for (Timetable tt : d.timetables) if (tt.classId.equals(classId)) tt.periods.forEach(row -> row.stream().filter(x -> !x.isEmpty()).forEach(r::add));
        return new ArrayList<>(r);
    }

    /** Term average of a subject: (sum HS1 + 2 sum HS2 + 3 exam) / (n1 + 2 n2 + 3), null without marks. */
    static Double average(MarkSet ms) {
        if (ms == null) return null;
        double sum = ms.hs1.stream().mapToDouble(x -> x).sum() + 2 * ms.hs2.stream().mapToDouble(x -> x).sum();
        int n = ms.hs1.size() + 2 * ms.hs2.size();
        if (ms.exam != null) { sum += 3 * ms.exam; n += 3; }
        return n == 0 ? null : Math.round(sum / n * 10) / 10.0;
    }

    /** Mean of the subject averages of a term, null when no subject has marks. */
    static Double termAverage(SchoolData d, Student s, int term) {
        List<Double> avgs = subjectsOf(d, s.classId).stream().map(sub -> average(d.markSet(s.id, sub, term))).filter(Objects::nonNull).collect(Collectors.toList());
        return avgs.isEmpty() ? null : Math.round(avgs.stream().mapToDouble(x -> x).average().getAsDouble() * 10) / 10.0;
    }

    /** Only staff allowed to send may send; {"ret":0} otherwise or with nobody to send to. */
    static String sendText(SchoolData d, String sender, List<String> ids, String text) {
        Staff st = d.staff(sender);
        List<String> to = ids.stream().filter(id -> d.student(id) != null || d.staff(id) != null).collect(Collectors.toList());
        if (st == null || !st.allowSendSMS || to.isEmpty() || text.trim().isEmpty()) return ret(0);
        d.send(sender, "text", "", text, to);
        return ret(1);
    }

    /** A notice with title and attachments: fileBytes (base64) and fileNames are joined by U+2764. */
    static String sendMedia(SchoolData d, P p, List<String> ids) {
        Staff st = d.staff(p.s("userid"));
        List<String> to = ids.stream().filter(id -> d.student(id) != null).collect(Collectors.toList());
        if (st == null || !st.allowSendSMS || to.isEmpty()) return ret(0);
        Message msg = d.send(st.id, "media", p.s("title"), p.s("message"), to);
        String[] bytes = p.s("fileBytes").split("\u2764", -1), names = p.s("fileNames").split("\u2764", -1);
        for (int i = 0; i < names.length; i++) {
            if (names[i].trim().isEmpty()) continue;
            Attachment a = new Attachment();
            a.name = names[i].trim();
            a.size = i < bytes.length ? Base64.getMimeDecoder().decode(bytes[i]).length : 0;
            msg.attachments.add(a);
        }
        return ret(1);
    }

    static String logDetail(SchoolData d, String logId, int type, String lng) {
        Message msg = d.message(logId);
        if (msg == null) return ret(List.of());
        return ret(d.deliveriesOf(logId).stream()
                .filter(v -> type == 0 || type == 1 && (v.status == 1 || v.status == 2) || type == 2 && v.status == 3 || type == 3 && v.status == 0)
                .map(v -> m("Type", d.label(lng, "channel_" + v.channel), "Name", v.name, "ErrorText", v.errorText.isEmpty() ? "" : d.label(lng, v.errorText),
                        "Message", msg.title.isEmpty() ? msg.content : msg.title + ": " + msg.content, "Phone", v.phone, "Department", v.department,
                        "SMSCount", v.smsCount, "Status", v.status))
                .collect(Collectors.toList()));
    }

    /** Deliveries to a person, newest first: media notices or the other messages. */
    static List<Delivery> received(SchoolData d, String personId, boolean media) {
        return d.deliveries.stream().filter(v -> v.recipientId.equals(personId) && d.message(v.messageId).kind.equals("media") == media)
                .sorted(Comparator.comparing((Delivery v) -> d.message(v.messageId).createdAt).reversed()).collect(Collectors.toList());
    }

    static String inbox(SchoolData d, String personId, String lng) {
        return ret(received(d, personId, false).stream().map(v -> {
            Message x = d.message(v.messageId);
            return m("Message", x.content, "DateCreated", SchoolData.shown(x.createdAt), "SenderTypeName", d.label(lng, "role_" + x.senderUserType),
                    "MessageId", x.id, "SendingType", x.senderUserType, "IsRead", v.isRead ? 1 : 0);
        }).collect(Collectors.toList()));
    }

    static CheckEvent checkEvent(SchoolData d, String studentId, LocalDate day, int type) {
        String dt = day.toString();
        return SchoolData.find(d.checkEvents, e -> e.studentId.equals(studentId) && e.date.equals(dt) && e.type == type);
    }
}
