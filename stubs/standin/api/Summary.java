/*
 * Part of the stand-in for the ATCapture web service (see ApiServer): answers recording-summary
 * with a plain extractive summary of the transcript it is sent (its most representative
 * sentences), a title from its key words, and chapters cut along the timeline.
 */
package standin.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

final class Summary {

    record Line(double t, String text) {
    }

    private static final Set<String> STOP = Set.of(("the and for you that this with have are was but not your "
            + "from they will can all just there then what when here now one out get got our its it's into "
            + "about some would could should them their were been has had how which who also very really "
            + "like going gonna let okay yeah well so too him her his she see click today next first finally "
            + "every shows added").split(" "));

    private Summary() {
    }

    static JsonObject of(List<Line> lines, double duration) {
        List<String> sentences = new ArrayList<>();
        for (Line l : lines)
            for (String s : l.text().trim().split("(?<=[.!?])\\s+")) if (!s.isBlank()) sentences.add(s.trim());
        Map<String, Integer> freq = counts(sentences);

        List<Integer> best = new ArrayList<>();
        for (int i = 0; i < sentences.size(); i++) best.add(i);
        best.sort(Comparator.comparingDouble((Integer i) -> -score(sentences.get(i), freq)));
        String summary = best.stream().limit(3).sorted().map(i -> end(sentences.get(i)))
                .collect(Collectors.joining(" "));

        JsonObject out = new JsonObject();
        out.addProperty("title", title(freq, 3));
        out.addProperty("summary", summary);
        JsonArray chapters = new JsonArray();
        int parts = (int) Math.max(1, Math.min(6, Math.min(lines.size(), Math.round(duration / 60.0))));
        for (int k = 0; k < parts; k++) {
            double from = duration * k / parts, to = duration * (k + 1) / parts;
            List<String> said = new ArrayList<>();
            double first = -1;
            for (Line l : lines) {
                if (l.t() < from || (l.t() >= to && k < parts - 1)) continue;
                if (first < 0) first = l.t();
                said.add(l.text());
            }
            if (said.isEmpty()) continue;
            JsonObject chapter = new JsonObject();
            chapter.addProperty("t", k == 0 ? 0.0 : first);
            chapter.addProperty("title", title(counts(said), 2));
            chapters.add(chapter);
        }
        out.add("chapters", chapters);
        return out;
    }

    private static Map<String, Integer> counts(List<String> texts) {
        Map<String, Integer> freq = new HashMap<>();
        for (String s : texts) for (String w : words(s)) freq.merge(w, 1, Integer::sum);
        return freq;
    }

    private static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        for (String w : s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}']+"))
            if (w.length() > 2 && !STOP.contains(w)) out.add(w);
        return out;
    }

    private static double score(String sentence, Map<String, Integer> freq) {
        List<String> w = words(sentence);
        return w.isEmpty() ? 0 : w.stream().mapToInt(freq::get).sum() / Math.sqrt(w.size());
    }

    /** The most used key words, e.g. "Export, timeline and captions"; ties go alphabetically. */
    private static String title(Map<String, Integer> freq, int max) {
        List<String> top = freq.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                .limit(max).map(Map.Entry::getKey).collect(Collectors.toList());
        if (top.isEmpty()) return "Recording";
        String joined = top.size() == 1 ? top.get(0)
                : String.join(", ", top.subList(0, top.size() - 1)) + " and " + top.get(top.size() - 1);
        return Character.toUpperCase(joined.charAt(0)) + joined.substring(1);
    }

    private static String end(String s) {
        return s.matches(".*[.!?]$") ? s : s + ".";
    }
}
