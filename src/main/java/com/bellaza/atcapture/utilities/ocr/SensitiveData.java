/*
 * Scans OCR output one line at a time. Each line's words are joined with single spaces, and every
 * rule's pattern runs over that text in table order. Each accepted match becomes a Finding whose
 * box is the union of the boxes of the words it overlaps. A per-character mask stops later rules
 * from reporting text an earlier rule already claimed. summary then counts findings per rule, in
 * the same order, to build a message.
 */
package com.bellaza.atcapture.utilities.ocr;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Picks the sensitive particulars out of recognized text: e-mail addresses, IP addresses, card
 * numbers, ID numbers, phone numbers, passwords and keys. Each line is matched as its words joined
 * by spaces, and a finding's box covers the words it was found in.
 */
public final class SensitiveData {
    private SensitiveData() {}

    /**
     * kind is one of the rule kinds: email, ip, card, id, phone, password or key.
     */
    public static final class Finding {
        public final String kind;
        public final Rectangle box;

        Finding(String kind, Rectangle box) {
            this.kind = kind;
            this.box = box;
        }
    }

    /** A kind, its pattern (group "v", when it matches, is the part to hide) and a check of the match. */
    private record Rule(String kind, String singular, String plural, Pattern pattern, Predicate<Matcher> check) {}

    // Tried in this order; text one rule has taken isn't looked at by the later ones.
    private static final List<Rule> RULES = List.of(
        new Rule("email", "e-mail address", "e-mail addresses",
            Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}"), m -> true),
        new Rule("ip", "IP address", "IP addresses",
            Pattern.compile("(?<![\\d.])(?:(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)(?!\\.?\\d)"), m -> true),
        // 13 to 19 digits, in groups or not, passing the Luhn check every card number passes.
        new Rule("card", "card number", "card numbers",
            Pattern.compile("(?<!\\d)(?:\\d[ -]?){12,18}\\d(?!\\d)"), m -> luhn(m.group().replaceAll("\\D", ""))),
        new Rule("id", "ID number", "ID numbers",
            Pattern.compile("(?<!\\d)\\d{3}-\\d{2}-\\d{4}(?!\\d)"
                + "|(?i)\\b(?:ssn|id|passport|licen[cs]e|tax id|national id)(?: no\\.?| number| #)?\\s*[:#]\\s*(?<v>[A-Z0-9][A-Z0-9-]{4,})"),
            m -> m.group("v") == null || m.group("v").matches(".*\\d.*")),
        // 9 to 15 digits: with a country code, an area code in brackets, or in groups.
        new Rule("phone", "phone number", "phone numbers",
            Pattern.compile("(?<![\\w+:/])(?:\\+\\d{9,15}|(?:\\+\\d{1,3}[ .-]?)?(?:\\(\\d{1,4}\\)[ .-]?)?\\d{2,4}(?:[ .-]\\d{2,4}){1,4})(?![\\w:/])"),
            m -> m.group().replaceAll("\\D", "").length() >= 9 && m.group().replaceAll("\\D", "").length() <= 15),
        new Rule("password", "password", "passwords",
            Pattern.compile("(?i)\\b(?:password|passwd|pwd|passcode|pin)\\b\\s*[:=]\\s*(?<v>\\S+)"), m -> true),
        // Labelled secrets, well-known token shapes, and long tokens mixing upper case, lower
        // case and digits (or long hex strings).
        new Rule("key", "key", "keys",
            Pattern.compile("(?i:\\b(?:api[ _-]?key|secret|token|access[ _-]?key)\\b\\s*[:=]\\s*(?<v>\\S{8,}))"
                + "|\\b(?:[spr]k_(?:live|test)_[A-Za-z0-9]{10,}|AKIA[0-9A-Z]{16}|gh[pousr]_[A-Za-z0-9]{20,}"
                + "|xox[abprs]-[A-Za-z0-9-]{10,}|eyJ[\\w-]{5,}\\.[\\w-]{5,}\\.[\\w-]{5,}|AIza[\\w-]{30,})"
                + "|(?<![\\w-])(?<g>[A-Za-z0-9_-]{24,})(?![\\w-])"),
            m -> m.group("g") == null || m.group("g").matches("[0-9a-fA-F]{32,}")
                || m.group("g").matches("(?=.*[A-Z])(?=.*[a-z])(?=.*\\d).*")));

    /** Every sensitive item in the recognized text, with the box of the words it covers. */
    public static List<Finding> find(WindowsOcr.Result result) {
        List<Finding> found = new ArrayList<>();
        for (WindowsOcr.Line line : result.lines) {
            // The line's text, and where in it each word starts.
            StringBuilder text = new StringBuilder();
            // starts[w] is word w's offset in the joined text; for the words "pwd:" and "abc1" the
            // text is "pwd: abc1" and starts is {0, 5}.
            int[] starts = new int[line.words.size()];
            for (int w = 0; w < starts.length; w++) {
                if (w > 0) text.append(' ');
                starts[w] = text.length();
                text.append(line.words.get(w).text);
            }
            boolean[] taken = new boolean[text.length()];
            for (Rule rule : RULES) {
                Matcher m = rule.pattern().matcher(text);
                while (m.find()) {
                    // The contains test comes first because group("v") throws on a pattern with no
                    // group v. When v is filled, only the value is claimed and boxed, not the
                    // label, so for "pwd: abc1" only "abc1" is claimed.
                    boolean labelled = rule.pattern().pattern().contains("(?<v>") && m.group("v") != null;
                    int from = labelled ? m.start("v") : m.start(), to = labelled ? m.end("v") : m.end();
                    // The check sees the whole match. A match that overlaps any taken character is
                    // dropped whole, not trimmed.
                    if (!rule.check().test(m) || anyTaken(taken, from, to)) continue;
                    Rectangle box = null;
                    for (int w = 0; w < starts.length; w++) {
                        int end = starts[w] + line.words.get(w).text.length();
                        // A word counts when its span [starts[w], end) overlaps [from, to); with
                        // "pwd: abc1" and v at 5..9, word 0 ends at 4 and is left out, while word
                        // 1 (5..9) is boxed.
                        if (starts[w] < to && end > from) {
                            Rectangle wb = line.words.get(w).box;
                            box = box == null ? new Rectangle(wb) : box.union(wb);
                        }
                    }
                    // Characters are claimed only after the checks pass, so a digit run that fails
                    // Luhn stays open to the id and phone rules.
                    for (int c = from; c < to; c++) taken[c] = true;
                    found.add(new Finding(rule.kind(), box));
                }
            }
        }
        return found;
    }

    /** "2 e-mail addresses and 1 card number". */
    public static String summary(List<Finding> findings) {
        // Counts per kind in rule order: two e-mail findings and one card finding give "2 e-mail
        // addresses and 1 card number"; three kinds give "a, b and c"; no findings give "nothing".
        List<String> parts = new ArrayList<>();
        for (Rule rule : RULES) {
            long n = findings.stream().filter(f -> f.kind.equals(rule.kind())).count();
            if (n > 0) parts.add(n + " " + (n == 1 ? rule.singular() : rule.plural()));
        }
        if (parts.isEmpty()) return "nothing";
        if (parts.size() == 1) return parts.get(0);
        return String.join(", ", parts.subList(0, parts.size() - 1)) + " and " + parts.get(parts.size() - 1);
    }

    private static boolean anyTaken(boolean[] taken, int from, int to) {
        for (int c = from; c < to; c++)
            if (taken[c]) return true;
        return false;
    }

    /**
     * From the right, every second digit is doubled, with 9 taken off when the double exceeds 9;
     * "79927398713" sums to 70, so it passes.
     */
    private static boolean luhn(String digits) {
        int sum = 0;
        for (int k = 0; k < digits.length(); k++) {
            int d = digits.charAt(digits.length() - 1 - k) - '0';
            if (k % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }
}
