// Replacement for the app's servers, for local runs and tests: the in-memory state, seeded from
// stubs/server/data/seed.json, and the answer to every HTTP packet (requestData) computed from it.
package stubserver;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.stream.Collectors;

public final class State {
    static final String C = "\u0018", R = "\u0019";

    public static final class Member {
        public String code, mobile, name = "", sex = "M", birth = "", birthOpen = "N", email = "", company = "",
                companyNumber = "", position = "", role = "", job = "", history = "", introduce = "", keyword = "",
                sido = "", gungu = "", dong = "", detail = "", profile = "", useCertify = "0", state = "A",
                recommendCode = "", token = "", contactsTs = "";
    }

    public static final class Rel { public String grade = "", memo = "", status = "0"; }

    public static final class Req { public int seq; public String from, to, message = "", date = "", status = "0"; }

    public static final class Contact { public String number, block = "N", del = "N", invited = "0"; }

    public static final class Group { public String owner, seq, name, image = ""; public List<String> members = new ArrayList<>(); }

    public static final class Wedding {
        public String code, registrant, relation = "", name = "", mobile = "", sido = "", gungu = "", sex = "", blood = "",
                age = "", school = "", company = "", type = "", expDate = "", useYn = "Y", openLevel = "2", ideaMarriage = "",
                ori = "", faith = "", character = "", hobby = "", familyReason = "", boast = "", insDate = "", retireDate = "";
    }

    static final String[] MF = {"name", "sex", "birth", "birthOpen", "email", "company", "companyNumber", "position", "role",
            "job", "sido", "gungu", "dong", "detail", "history", "introduce", "keyword"};
    static final String[] WF = {"relation", "name", "mobile", "sido", "gungu", "sex", "blood", "age", "school", "company",
            "type", "expDate", "useYn", "openLevel", "ideaMarriage", "ori", "faith", "character", "hobby", "familyReason", "boast"};

    public String packageName, storeVersion;
    public final Map<String, Member> members = new LinkedHashMap<>();
    public final Map<String, Rel> rels = new HashMap<>();
    public final List<Req> requests = new ArrayList<>();
    public final Map<String, Map<String, Contact>> contacts = new HashMap<>();
    public final List<Group> groups = new ArrayList<>();
    public final List<Wedding> weddings = new ArrayList<>();
    public List<String[]> codes, addresses;
    /** GCM pushes the real server would send: {receiver code, push token, tickerText, message}. */
    public final List<String[]> pushes = new ArrayList<>();
    /** Uploaded files by content path, e.g. Human/1001/thumb_x.jpg. */
    public final Map<String, byte[]> files = new HashMap<>();
    Hub hub;

    static final class Seed {
        String packageName, storeVersion;
        List<Member> members;
        List<String[]> links, codes, addresses;
        List<Req> requests;
        Map<String, List<Contact>> contacts;
        List<Group> groups;
        List<Wedding> weddings;
    }

    static State load() throws IOException {
        InputStream in = new FileInputStream("stubs/server/data/seed.json");
        Seed s;
        try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            s = new Gson().fromJson(r, Seed.class);
        }
        State st = new State();
        st.packageName = s.packageName;
        st.storeVersion = s.storeVersion;
        for (Member m : s.members) st.members.put(m.code, m);
        for (String[] l : s.links) st.link(l[0], l[1]);
        st.requests.addAll(s.requests);
        s.contacts.forEach((owner, list) -> list.forEach(c -> st.contactsOf(owner).put(c.number, c)));
        st.groups.addAll(s.groups);
        st.weddings.addAll(s.weddings);
        st.codes = s.codes;
        st.addresses = s.addresses;
        return st;
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.KOREA).format(new Date());
    }

    static String j(Object... cells) {
        return Arrays.stream(cells).map(String::valueOf).collect(Collectors.joining(C));
    }

    static String[] list(String s) {
        return s.isEmpty() ? new String[0] : s.split(",");
    }

    static void set(Object o, String[] fields, String[] c, int from) {
        try {
            for (int i = 0; i < fields.length; i++) o.getClass().getField(fields[i]).set(o, c[from + i]);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------- graph ----------

    Member byMobile(String mobile) {
        for (Member m : members.values()) if (m.mobile.equals(mobile) && !"O".equals(m.state)) return m;
        return null;
    }

    Member active(String code) {
        Member m = members.get(code);
        return m != null && "A".equals(m.state) ? m : null;
    }

    void link(String a, String b) {
        rels.putIfAbsent(a + ">" + b, new Rel());
        rels.putIfAbsent(b + ">" + a, new Rel());
    }

    Rel rel(String a, String b) {
        return rels.get(a + ">" + b);
    }

    boolean linked(String a, String b) {
        return rel(a, b) != null && rel(b, a) != null;
    }

    List<Member> firsts(String code) {
        return members.values().stream().filter(m -> "A".equals(m.state) && linked(code, m.code))
                .sorted(Comparator.comparing(m -> m.name)).collect(Collectors.toList());
    }

    /** Connections that code has not marked private or hidden: its own list and what others see of it. */
    List<Member> pub(String code) {
        return firsts(code).stream().filter(m -> "0".equals(rel(code, m.code).status)).collect(Collectors.toList());
    }

    /** Second level of code, each with the first-level member that links them. */
    Map<Member, Member> seconds(String code) {
        Map<Member, Member> sec = new TreeMap<>(Comparator.comparing((Member m) -> m.name).thenComparing(m -> m.code));
        for (Member x : firsts(code))
            for (Member y : pub(x.code))
                if (!y.code.equals(code) && !linked(code, y.code)) sec.putIfAbsent(y, x);
        return sec;
    }

    /** Shortest chain of connections from a to b, both included; empty when none. */
    List<String> path(String a, String b) {
        Map<String, String> parent = new HashMap<>();
        parent.put(a, null);
        Deque<String> queue = new ArrayDeque<>(List.of(a));
        while (!queue.isEmpty() && !parent.containsKey(b)) {
            String x = queue.poll();
            for (Member y : firsts(x)) if (!parent.containsKey(y.code)) { parent.put(y.code, x); queue.add(y.code); }
        }
        LinkedList<String> p = new LinkedList<>();
        if (parent.containsKey(b)) for (String x = b; x != null; x = parent.get(x)) p.addFirst(x);
        return p;
    }

    String level(String a, String b) {
        int d = path(a, b).size() - 1;
        return d < 0 ? "" : String.valueOf(d);
    }

    Req pending(String from, String to) {
        for (Req r : requests) if (r.from.equals(from) && r.to.equals(to) && "0".equals(r.status)) return r;
        return null;
    }

    /** Connection status of other as me sees it: 99 me, 97 first level, 0 request pending, else the last request's. */
    String status(String me, String other) {
        if (me.equals(other)) return "99";
        if (linked(me, other)) return "97";
        String s = "";
        for (Req r : requests)
            if (r.from.equals(me) && r.to.equals(other) || r.from.equals(other) && r.to.equals(me)) s = r.status;
        return "1".equals(s) || "A1".equals(s) ? "" : s;
    }

    String grade(String me, String other) {
        Rel r = rel(me, other);
        return r == null ? "" : r.grade;
    }

    long weddingCount(String code) {
        return weddings.stream().filter(w -> w.registrant.equals(code)).count();
    }

    static String address(Member m) {
        return String.join(" ", m.sido, m.gungu, m.dong, m.detail).trim().replaceAll(" +", " ");
    }

    Map<String, Contact> contactsOf(String code) {
        return contacts.computeIfAbsent(code, k -> new LinkedHashMap<>());
    }

    void push(Member from, Member to, String status, String text) {
        String what = Map.of("0", "님이 1촌 연결을 요청했습니다.", "1", "님이 1촌 요청을 수락했습니다.", "A1", "님과 1촌이 되었습니다.",
                "2", "님이 1촌 요청을 거절했습니다.", "3", "님이 1촌 요청을 취소했습니다.", "4", "님과 1촌 연결이 끊어졌습니다.").get(status);
        pushes.add(new String[]{to.code, to.token, from.name + what,
                j(from.code, from.name, to.code, to.name, status, text, from.mobile)});
    }

    // ---------- rows ----------

    String firstRow(String me, Member m, Object count) {
        return j(m.code, m.name, m.mobile, m.company, m.position, m.role, "1", m.introduce, m.keyword, count,
                grade(me, m.code), "", m.sex, m.profile);
    }

    String secondRow(String me, Member m, Member via) {
        return j(m.code, m.name, m.mobile, m.company, m.position, m.role, "2", "", "", m.introduce, m.keyword,
                firsts(m.code).size(), grade(me, m.code), via.name, m.sido, m.history, m.sex, address(m), m.profile, address(m));
    }

    String[] profile(String me, Member m) {
        String[] p = new String[47];
        Arrays.fill(p, "");
        Member rec = members.get(m.recommendCode);
        String[] head = {m.code, m.name, "", m.mobile, m.companyNumber, m.sido, m.gungu, m.dong, m.detail, m.profile, m.sex,
                m.birth, "", m.company, m.email, m.history, m.introduce, level(me, m.code), m.recommendCode,
                rec == null ? "" : rec.name, rec == null ? "" : rec.company, rec == null ? "" : rec.position, rec == null ? "" : rec.role};
        System.arraycopy(head, 0, p, 0, head.length);
        p[34] = m.position;
        p[35] = m.role;
        p[37] = m.keyword;
        p[38] = String.valueOf(firsts(m.code).size());
        p[39] = String.valueOf(weddingCount(m.code));
        p[40] = status(me, m.code);
        p[41] = grade(me, m.code);
        p[43] = m.birthOpen;
        p[44] = address(m);
        p[46] = m.job;
        return p;
    }

    String pathRow(String type, String code, int degree) {
        Member m = members.get(code);
        return j(type, m.code, m.name, m.mobile, m.company, m.position, m.role, degree);
    }

    /** Path rows me -> target: the middle person ("1"), my side ("2") from him outwards to me, his side ("3") to the target. */
    List<String> pathRows(String me, String target) {
        List<String> p = path(me, target), rows = new ArrayList<>();
        int k = p.size() - 1, mid = (k + 1) / 2;
        if (k < 1) return rows;
        rows.add(pathRow("1", p.get(mid), mid));
        for (int i = mid - 1; i >= 0; i--) rows.add(pathRow("2", p.get(i), i));
        for (int i = mid + 1; i <= k; i++) rows.add(pathRow("3", p.get(i), k - i));
        return rows;
    }

    String groupRow(Group g) {
        List<Member> in = groupMembers(g);
        return j(g.seq, g.name, in.size(), g.image, in.stream().map(m -> m.name).collect(Collectors.joining(",")),
                in.stream().map(m -> m.code).collect(Collectors.joining(",")));
    }

    List<Member> groupMembers(Group g) {
        List<Member> pub = pub(g.owner);
        return g.members.stream().map(members::get).filter(pub::contains).collect(Collectors.toList());
    }

    Group group(String owner, String seq) {
        for (Group g : groups) if (g.owner.equals(owner) && g.seq.equals(seq)) return g;
        return null;
    }

    String weddingRow(Wedding w) {
        Member reg = members.get(w.registrant);
        return j(w.code, w.registrant, reg.name, w.code, w.relation, "", w.name, w.mobile, w.sido, w.sex, w.blood, w.age,
                w.school, w.company, w.type, "", w.expDate, w.useYn, w.retireDate, w.insDate);
    }

    boolean visible(String me, Wedding w) {
        if (w.registrant.equals(me)) return true;
        String lv = level(me, w.registrant);
        return "Y".equals(w.useYn) && (w.expDate.isEmpty() || w.expDate.compareTo(now("yyyyMMdd")) >= 0)
                && !lv.isEmpty() && Integer.parseInt(lv) <= ("1".equals(w.openLevel) ? 1 : 2);
    }

    void deleteFile(String owner, String file) {
        files.remove("Human/" + owner + "/" + file);
        files.remove("Human/" + owner + "/thumb_" + file);
    }

    /** Stores an upload as the member's profile image (gs null) or as the image of the member's group gs. */
    synchronized String upload(String mc, String gs, String name, byte[] data) {
        Member m = active(mc);
        Group g = gs == null ? null : group(mc, gs);
        if (m == null || gs != null && g == null) return null;
        files.put("Human/" + mc + "/" + name, data);
        files.put("Human/" + mc + "/thumb_" + name, data);
        if (g == null) m.profile = name;
        else g.image = name;
        return name;
    }

    // ---------- packets ----------

    static String[] ok(String data) {
        return new String[]{"00", "", data};
    }

    static String[] fail(String msg) {
        return new String[]{"99", msg, ""};
    }

    static String rows(Collection<String> rows) {
        return String.join(R, rows);
    }

    /** Answers one requestData packet: {Result_Code, Result_Msg, Data}. */
    synchronized String[] handle(String type, String uid, String data) {
        String[] c = data.split(C, -1);
        Member me = uid == null ? null : byMobile(uid);
        if (type.equals("get_man_login_info")) return login(uid, me);
        if (type.equals("set_man_info") && c[0].equals("I")) return register(uid, me, c);
        List<String> out = new ArrayList<>();
        // The registration form asks for region codes and addresses before the member exists.
        if (type.equals("get_sys_code_type_list")) {
            for (String[] s : codes) if (s[0].equals(c[1]) && s[2].matches(c[2].replace("%", ".*"))) out.add(j((Object[]) s));
            return ok(rows(out));
        }
        if (type.equals("get_post")) {
            Set<String> found = new LinkedHashSet<>();
            for (String[] a : addresses)
                if (c[0].equals("1") ? a[2].contains(c[2]) : a[0].equals(c[1]) && a[3].contains(c[2]))
                    found.add(j(a[0], a[1], c[0].equals("1") ? a[2] : a[3]));
            return ok(c[2].isEmpty() ? "" : rows(found));
        }
        if (me == null || !"A".equals(me.state)) return fail("회원 정보를 찾을 수 없습니다.");
        String my = me.code;
        switch (type) {
            case "get_man_info": {
                Member m = c[0].equals("P") ? active(c[1]) : me;
                return m == null ? fail("회원 정보를 찾을 수 없습니다.") : ok(j((Object[]) profile(my, m)));
            }
            case "set_man_info":
                if (c.length < 18) return fail("입력 정보가 부족합니다.");
                set(me, MF, c, 1);
                return ok(my);
            case "set_man_push":
                me.token = c[1];
                return ok("");
            case "set_man_add_info":
                me.useCertify = c[2];
                return ok("");
            case "get_man_add_info": {
                Member t = active(c[1]);
                return t != null && t.mobile.equals(c[2]) ? ok("") : fail("휴대폰 번호가 일치하지 않습니다.");
            }
            case "set_human_out":
                return leave(me);
            case "get_connect_my_man_list":
                if (c[0].equals("2")) seconds(my).forEach((m, via) -> out.add(secondRow(my, m, via)));
                else for (Member m : pub(my))
                    out.add(firstRow(my, m, c[0].equals("W") ? weddingCount(m.code) : firsts(m.code).size()));
                return ok(rows(out));
            case "get_connect_my_man_profile":
                if (c[0].equals("2")) seconds(my).forEach((m, via) -> out.add(secondRow(my, m, via)));
                else for (Member m : pub(my)) {
                    String[] p = Arrays.copyOf(profile(my, m), 42);
                    p[38] = "";
                    p[39] = address(m);
                    p[40] = rel(my, m.code).memo;
                    p[41] = m.job;
                    out.add(j((Object[]) p));
                }
                return ok(rows(out));
            case "get_connect_rel_man_list": {
                Collection<Member> list = c[0].equals("1") ? pub(c[1]) : seconds(c[1]).keySet();
                for (Member m : list)
                    out.add(j(m.code, m.name, m.mobile, m.company, m.position, m.role, m.useCertify, status(my, m.code), m.sex, m.profile));
                return ok(rows(out));
            }
            case "get_my_man_search": {
                String q = c[1].trim();
                List<String> regions = Arrays.asList(list(c.length > 2 ? c[2] : ""));
                for (Member m : members.values()) {
                    if (!"A".equals(m.state) || m == me || !regions.isEmpty() && !regions.contains(m.sido)) continue;
                    if (Arrays.asList(m.name, m.company, m.keyword, m.role, m.position, m.introduce).stream().anyMatch(s -> s.contains(q)))
                        out.add(j(m.code, m.name, m.mobile, m.sido, m.role, m.code, level(my, m.code), m.useCertify,
                                status(my, m.code), m.company, m.sex, m.profile));
                }
                return ok(rows(out));
            }
            case "get_human_connect_path":
                return ok(rows(pathRows(my, c[1])));
            case "set_connect_man":
                return request(me, active(c[1]), c.length > 2 ? c[2] : "", false);
            case "set_connect_man_tel":
                return request(me, byMobile(c[1]), "", true);
            case "set_connect_man_status":
                return setStatus(me, c);
            case "get_my_human_req":
                if (c[0].equals("5")) {
                    for (Req r : requests)
                        if (String.valueOf(r.seq).equals(c[1]) && (r.from.equals(my) || r.to.equals(my))) {
                            out.add(j("0", "", "", "", "", "", "", r.message));
                            out.addAll(pathRows(my, r.from.equals(my) ? r.to : r.from));
                            return ok(rows(out));
                        }
                    return fail("요청 정보를 찾을 수 없습니다.");
                }
                for (Req r : requests) {
                    boolean sent = r.from.equals(my);
                    Member o = members.get(sent ? r.to : r.from);
                    if ("0".equals(r.status) && (sent || r.to.equals(my)))
                        out.add(0, j(sent ? "신청목록" : "받은목록", r.seq, o.code, o.name, r.status, r.date, o.mobile));
                }
                return ok(rows(out));
            case "get_human_relationship_status":
                for (Member m : firsts(my))
                    if (rel(my, m.code).status.equals(c[1]))
                        out.add(j(m.code, m.name, m.profile, m.company, m.position, m.role, m.introduce, m.sex, c[1]));
                return ok(rows(out));
            case "set_human_relationship_status_list":
                for (String code : list(c[1])) if (linked(my, code)) rel(my, code).status = c[2];
                return ok("");
            case "get_human_tel": {
                Map<String, Contact> mine = contactsOf(my);
                if (mine.isEmpty()) return new String[]{"88", "", ""};
                for (Contact t : mine.values()) {
                    Member o = byMobile(t.number);
                    String gbn = "Y".equals(t.del) ? "5" : "Y".equals(t.block) ? "4" : o == null || o == me ? "7"
                            : linked(my, o.code) || pending(my, o.code) != null || pending(o.code, my) != null ? "3" : "1";
                    out.add(j(t.number, gbn, t.invited));
                }
                return ok(rows(out));
            }
            case "set_human_tel": {
                String[] nums = list(c[2]), blocks = list(c[3]), dels = list(c[4]);
                for (int i = 0; i < nums.length; i++) {
                    Contact t = contactsOf(my).computeIfAbsent(nums[i], n -> new Contact());
                    t.number = nums[i];
                    t.block = i < blocks.length ? blocks[i] : "N";
                    t.del = i < dels.length ? dels[i] : "N";
                }
                if (c.length > 5 && !c[5].isEmpty()) me.contactsTs = c[5];
                return ok("");
            }
            case "set_human_tel_delete":
                for (String n : list(c[1])) contactsOf(my).remove(n);
                return ok("");
            case "get_human_telno_mgm_search":
                for (Contact t : contactsOf(my).values())
                    if ("Y".equals(t.del) || "Y".equals(t.block)) out.add(j(t.number, t.del, t.block));
                return ok(rows(out));
            case "send_app": {
                Contact t = contactsOf(my).computeIfAbsent(c[1], n -> new Contact());
                t.number = c[1];
                t.invited = "1";
                return ok("");
            }
            case "get_human_group":
                for (Group g : groups) if (g.owner.equals(my)) out.add(groupRow(g));
                return ok(rows(out));
            case "set_human_group_add": {
                if (c[1].isEmpty()) return fail("그룹 이름을 입력해 주세요.");
                for (Group g : groups)
                    if (g.owner.equals(my) && g.name.equals(c[1])) return new String[]{"98", "같은 이름의 그룹이 이미 있습니다.", ""};
                Group g = new Group();
                g.owner = my;
                g.name = c[1];
                g.seq = String.valueOf(groups.stream().mapToInt(x -> Integer.parseInt(x.seq)).max().orElse(0) + 1);
                for (String code : list(c[2])) if (linked(my, code) && !g.members.contains(code)) g.members.add(code);
                groups.add(g);
                String[] row = groupRow(g).split(C, -1);
                return ok(j(row[0], row[1], row[2], row[4], row[5]));
            }
            case "set_human_group": {
                Group g = group(my, c[1]);
                if (g == null) return fail("그룹을 찾을 수 없습니다.");
                if (c[0].equals("D")) {
                    groups.remove(g);
                    if (!g.image.isEmpty()) deleteFile(my, g.image);
                } else if (!c[2].isEmpty()) g.name = c[2];
                return ok("");
            }
            case "get_human_group_include": {
                Group g = group(my, c[1]);
                if (g == null) return fail("그룹을 찾을 수 없습니다.");
                for (Member m : groupMembers(g))
                    out.add(j(g.seq, m.code, m.name, m.profile, m.company, m.position, m.role, m.introduce, m.sex, m.mobile));
                return ok(rows(out));
            }
            case "set_human_group_include": {
                Group g = group(my, c[1]);
                if (g == null) return fail("그룹을 찾을 수 없습니다.");
                for (String code : list(c[2]))
                    if (c[0].equals("D")) g.members.remove(code);
                    else if (linked(my, code) && !g.members.contains(code)) g.members.add(code);
                return ok("");
            }
            case "set_human_group_img": {
                Group g = group(my, c[1]);
                if (g == null) return fail("그룹을 찾을 수 없습니다.");
                if (!g.image.isEmpty()) deleteFile(my, g.image);
                g.image = "";
                return ok("");
            }
            case "get_wed_search_list":
                return weddings(my, c);
            case "get_wed_info_list":
                for (Wedding w : weddings) if (w.registrant.equals(my)) out.add(weddingRow(w));
                return ok(rows(out));
            case "set_wed_info":
                return wedding(my, c);
            default:
                return fail("알 수 없는 요청입니다: " + type);
        }
    }

    String[] login(String uid, Member me) {
        if (me != null) {
            if (!"A".equals(me.state)) return new String[]{"30", "이용이 제한된 계정입니다.", j(me.code, me.mobile)};
            return ok(j(me.code, me.mobile, me.name, me.sex, me.company, me.position, me.role, me.sido, me.gungu, me.dong,
                    me.profile, me.email, me.birth, me.job, me.introduce, me.keyword, me.contactsTs));
        }
        for (int pass = 0; pass < 2 && uid != null; pass++)
            for (Map.Entry<String, Map<String, Contact>> e : contacts.entrySet()) {
                Contact t = e.getValue().get(uid);
                Member rec = active(e.getKey());
                if (t != null && rec != null && (pass == 1 || "1".equals(t.invited)))
                    return new String[]{"20", "", j(rec.code, rec.mobile, rec.name, rec.company, rec.position, rec.role)};
            }
        return new String[]{"10", "가입되지 않은 번호입니다.", ""};
    }

    String[] register(String uid, Member me, String[] c) {
        if (uid == null || uid.isEmpty() || me != null && "A".equals(me.state)) return fail("가입할 수 없는 번호입니다.");
        if (c.length < 19) return fail("입력 정보가 부족합니다.");
        // A locked member ("30" at login) registers again under the same code.
        Member m = me != null ? me : new Member();
        if (me == null) m.code = String.valueOf(members.keySet().stream().mapToLong(Long::parseLong).max().orElse(1000) + 1);
        m.mobile = uid;
        m.state = "A";
        set(m, MF, c, 1);
        members.put(m.code, m);
        if (active(c[18]) != null) {
            m.recommendCode = c[18];
            link(m.code, c[18]);
        }
        return ok(m.code);
    }

    String[] leave(Member me) {
        String my = me.code;
        List<String> former = firsts(my).stream().map(m -> m.code).collect(Collectors.toList());
        me.state = "O";
        me.token = "";
        rels.keySet().removeIf(k -> k.startsWith(my + ">") || k.endsWith(">" + my));
        requests.removeIf(r -> r.from.equals(my) || r.to.equals(my));
        groups.removeIf(g -> g.owner.equals(my));
        groups.forEach(g -> g.members.remove(my));
        contacts.remove(my);
        weddings.removeIf(w -> w.registrant.equals(my));
        if (hub != null) hub.memberLeft(my, former);
        return ok("");
    }

    String[] request(Member me, Member to, String message, boolean byNumber) {
        if (to == null || to == me || !"A".equals(to.state)) return fail("연결할 수 없는 회원입니다.");
        if (linked(me.code, to.code)) return fail("이미 1촌입니다.");
        Req back = pending(to.code, me.code);
        Contact known = contactsOf(to.code).get(me.mobile);
        if (back != null || byNumber && known != null && !"Y".equals(known.del) && !"Y".equals(known.block)) {
            link(me.code, to.code);
            if (back != null) back.status = "A1";
            push(me, to, "A1", message);
            return ok("");
        }
        Req r = pending(me.code, to.code);
        if (r == null) {
            r = new Req();
            r.seq = requests.stream().mapToInt(x -> x.seq).max().orElse(0) + 1;
            r.from = me.code;
            r.to = to.code;
            requests.add(r);
        }
        r.message = message;
        r.date = now("yyyy-MM-dd HH:mm:ss");
        push(me, to, "0", message);
        return ok("");
    }

    String[] setStatus(Member me, String[] c) {
        String my = me.code, st = c[2];
        Member o = members.get(c[1]);
        if (o == null) return fail("회원 정보를 찾을 수 없습니다.");
        if (c[0].equals("G") || st.equals("4")) {
            if (!linked(my, o.code)) return fail("1촌이 아닙니다.");
            if (c[0].equals("G")) {
                rel(my, o.code).grade = st;
                return ok("");
            }
            rels.remove(my + ">" + o.code);
            rels.remove(o.code + ">" + my);
            push(me, o, "4", "");
            return ok("");
        }
        Req r = st.equals("3") ? pending(my, o.code) : pending(o.code, my);
        if (r == null) return fail("요청 정보를 찾을 수 없습니다.");
        r.status = st;
        if (st.equals("1")) link(my, o.code);
        push(me, o, st, "");
        return ok("");
    }

    String[] weddings(String my, String[] c) {
        List<String> out = new ArrayList<>();
        if (c[0].equals("P")) {
            for (Wedding w : weddings)
                if (w.code.equals(c[1]) && visible(my, w))
                    return ok(j(weddingRow(w), w.gungu, w.openLevel, w.ideaMarriage, w.ori, w.faith, w.character, w.hobby,
                            w.familyReason, w.boast, members.get(w.registrant).profile));
            return fail("결혼 정보를 찾을 수 없습니다.");
        }
        boolean search = c.length >= 5;
        List<String> regions = Arrays.asList(list(search ? c[2] : "")), ages = Arrays.asList(list(search ? c[3].replace("|", ",") : ""));
        for (Wedding w : weddings) {
            if (!visible(my, w) || c[0].equals("S") && !w.registrant.equals(c[1])) continue;
            if (search && (!regions.isEmpty() && !regions.contains(w.sido)
                    || !ages.isEmpty() && (w.age.isEmpty() || !ages.contains(w.age.charAt(0) + "0"))
                    || !c[4].isEmpty() && !c[4].equals(w.sex))) continue;
            out.add(weddingRow(w));
        }
        return ok(rows(out));
    }

    String[] wedding(String my, String[] c) {
        Wedding w = null;
        for (Wedding x : weddings) if (x.code.equals(c[1]) && x.registrant.equals(my)) w = x;
        if (c[0].equals("D")) {
            if (w == null) return fail("결혼 정보를 찾을 수 없습니다.");
            weddings.remove(w);
            return ok(w.code);
        }
        if (c.length < 23) return fail("입력 정보가 부족합니다.");
        if (c[0].equals("I")) {
            w = new Wedding();
            w.code = String.valueOf(weddings.stream().mapToLong(x -> Long.parseLong(x.code)).max().orElse(5000) + 1);
            w.registrant = my;
            w.insDate = now("yyyy-MM-dd");
            weddings.add(w);
        } else if (w == null) return fail("결혼 정보를 찾을 수 없습니다.");
        set(w, WF, c, 2);
        return ok(w.code);
    }
}
