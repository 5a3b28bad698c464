/*
 * Widens a host tool-recall step. After the host matcher returns its set of tools, any slots left
 * under the context's limit are filled with other candidates, ranked by a local lexical score. The
 * query and each tool's name, description, keywords and examples are normalized and split into
 * Latin words and Han bigrams. They are then scored by term overlap plus substring bonuses.
 * install resolves and checks the reflected members before hooking, and a shared flag keeps both
 * hooks passive until both are registered.
 */
package io.github.obnoza.hook;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LocalToolSearch {
    private static final String PREFIX = "com.flyme.agentos.agent.";
    /**
     * Caps on the characters taken from the query and from each metadata string before
     * normalization, which bounds the tokenizing work per candidate.
     */
    private static final int MAX_QUERY_CHARS = 2048;
    private static final int MAX_METADATA_CHARS = 8192;
    /**
     * Built once. Terms equal to an entry are dropped after tokenization, for Latin words and Han
     * bigrams alike.
     */
    private static final Set<String> STOP_WORDS = stopWords();

    private LocalToolSearch() {}

    /**
     * Class.forName is called with initialize false, so host classes are only loaded. Any mismatch
     * found here throws out of install, and the hook bodies then never see that layout.
     */
    public static void install(BridgeModule module, ClassLoader loader) throws Throwable {
        Class<?> rule = Class.forName(PREFIX + "domain.tool.recall.y", false, loader);
        Class<?> strategy = Class.forName(PREFIX + "domain.tool.recall.ExceptionStrategy", false,
                loader);
        Class<?> context = Class.forName(PREFIX + "core.tool.J", false, loader);
        Class<?> tool = Class.forName(PREFIX + "core.tool.S", false, loader);
        Class<?> matcher = Class.forName(PREFIX + "domain.tool.recall.p", false, loader);
        // The full parameter list must match exactly. Any change to it makes
        // getDeclaredConstructor throw and aborts install before either hook exists.
        Constructor<?> constructor = rule.getDeclaredConstructor(
                boolean.class, boolean.class, boolean.class, boolean.class, boolean.class,
                boolean.class, boolean.class, String.class, int.class, int.class,
                int.class, float.class, int.class, int.class,
                float.class, int.class, float.class, int.class,
                int.class, int.class, String.class, float.class, int.class, strategy, boolean.class,
                String.class, int.class);
        Method match = matcher.getDeclaredMethod("i", context, ArrayList.class);
        // The hook casts the matcher result to Set, so any other declared return type stops
        // installation here.
        if (!Set.class.isAssignableFrom(match.getReturnType())) {
            throw new NoSuchMethodException("Verified rule matcher must return Set");
        }
        Method queryAccessor = context.getDeclaredMethod("b");
        Field limitField = context.getDeclaredField("j");
        if (queryAccessor.getReturnType() != String.class
                || limitField.getType() != int.class) {
            throw new NoSuchFieldException("Verified recall context ABI changed");
        }
        limitField.setAccessible(true);
        Method name = tool.getMethod("getName");
        Method description = tool.getMethod("getDescription");
        Method keywords = tool.getMethod("u");
        Method examples = tool.getMethod("o");
        // Shared by both hooks. It is set only after both are registered, and until then each hook
        // only calls through.
        AtomicBoolean ready = new AtomicBoolean(false);

        module.hook(match).setId("obnoza.local-tool-metadata").intercept(chain -> {
            if (!ready.get()) return chain.proceed();
            Object raw = chain.proceed();
            if (!(raw instanceof Set)) throw new IllegalStateException("Rule matcher returned a non-Set");
            Object recallContext = chain.getArg(0);
            Object candidates = chain.getArg(1);
            if (!(candidates instanceof ArrayList)) {
                throw new IllegalStateException("Rule candidates must be ArrayList");
            }
            // Negative limits clamp to zero. Example: limit 5 with 3 rule matches leaves 2 slots;
            // limit 3 with 4 matches leaves 0, and the rule result comes back unchanged.
            int limit = Math.max(0, limitField.getInt(recallContext));
            // The rule matches are copied into an insertion-ordered set, so they stay first in
            // their original order and the host's own set is not modified.
            LinkedHashSet<Object> result = new LinkedHashSet<>((Set<?>) raw);
            int remaining = Math.max(0, limit - result.size());
            String query = (String) queryAccessor.invoke(recallContext);
            // With no free slots or a blank query, the copy is returned before any tool metadata
            // is read.
            if (remaining == 0 || query == null || query.trim().isEmpty()) return result;

            String normalizedQuery = normalize(query, MAX_QUERY_CHARS);
            Set<String> queryTerms = terms(normalizedQuery);
            if (queryTerms.isEmpty()) return result;
            ArrayList<Hit> hits = new ArrayList<>();
            int order = 0;
            for (Object item : (ArrayList<?>) candidates) {
                // Tools the rule already chose are skipped but still use up an index, so order is
                // the position in the full candidate list.
                int current = order++;
                if (result.contains(item)) continue;
                double score = score(normalizedQuery, queryTerms,
                        normalize((String) name.invoke(item), MAX_METADATA_CHARS),
                        normalize((String) description.invoke(item), MAX_METADATA_CHARS),
                        collection(keywords.invoke(item)), collection(examples.invoke(item)));
                // Only positive scores are kept, so a tool sharing no term or substring with the
                // query is never added.
                if (score > 0) hits.add(new Hit(item, score, current));
            }
            // Highest score first; equal scores keep candidate order. Example: two scores of 12 at
            // indexes 4 and 1 sort as 1, then 4.
            Collections.sort(hits, Comparator.comparingDouble((Hit hit) -> hit.score).reversed()
                    .thenComparingInt(hit -> hit.order));
            // At most remaining hits are added, so extra tools never push the result past limit.
            for (int i = 0; i < Math.min(remaining, hits.size()); i++) {
                result.add(hits.get(i).tool);
            }
            return result;
        });
        module.hook(constructor).setExceptionMode(XposedInterface.ExceptionMode.PASSTHROUGH)
                .setId("obnoza.local-recall-config").intercept(chain -> {
            if (!ready.get()) return chain.proceed();
            // Override selected recall configuration arguments
            Object[] args = chain.getArgs().toArray();
            args[1] = true;
            args[3] = false;
            args[4] = false;
            args[6] = false;
            // Clear bits 0x02, 0x08, 0x10 and 0x40 of the flag word, keeping the others
            args[26] = ((Integer) args[26]) & ~0x5a;
            return chain.proceed(args);
        });
        ready.set(true);
    }

    /**
     * Keyword and example accessors must return collections; anything else makes the hook throw
     * instead of skipping the tool.
     */
    private static Collection<?> collection(Object value) {
        if (!(value instanceof Collection)) {
            throw new IllegalStateException("Tool metadata must be a collection");
        }
        return (Collection<?>) value;
    }

    /**
     * Weights: a query term found in the name scores 8, in the description 1, and in a keyword 4.
     * A name of 2+ chars that appears inside the query adds 30, and each such keyword adds 20.
     * Example: for the query open wifi settings, the terms are wifi and settings. The name wifi
     * gives 8 + 30, and the keyword wifi settings gives 20 + 8, for 66.
     */
    private static double score(String query, Set<String> terms, String name, String description,
            Collection<?> keywords, Collection<?> examples) {
        double score = overlap(terms, name) * 8.0 + overlap(terms, description);
        if (name.length() >= 2 && query.contains(name)) score += 30;
        int count = 0;
        for (Object raw : keywords) {
            if (!(raw instanceof String)) throw new IllegalStateException("Tool keyword must be a string");
            // Only the first 64 keywords score. The type check runs before this cap, so a 65th
            // element is still checked before the loop stops.
            if (count++ >= 64) break;
            String keyword = normalize((String) raw, MAX_METADATA_CHARS);
            if (keyword.length() >= 2 && query.contains(keyword)) score += 20;
            score += overlap(terms, keyword) * 4.0;
        }
        // Examples do not add up: only the best of the first 32 counts, at 3 per shared term.
        double bestExample = 0;
        count = 0;
        for (Object raw : examples) {
            if (!(raw instanceof String)) throw new IllegalStateException("Tool example must be a string");
            if (count++ >= 32) break;
            bestExample = Math.max(bestExample,
                    overlap(terms, normalize((String) raw, MAX_METADATA_CHARS)) * 3.0);
        }
        return score + bestExample;
    }

    /**
     * Counts the query terms that also occur in the text's terms. Both sides are sets, so repeated
     * words cannot raise the count.
     */
    private static int overlap(Set<String> terms, String text) {
        if (text.isEmpty()) return 0;
        Set<String> candidate = terms(text);
        int total = 0;
        for (String term : terms) if (candidate.contains(term)) total++;
        return total;
    }

    /**
     * The text is truncated before NFKC, so the cap applies to raw characters. NFKC folds
     * full-width letters and digits to ASCII, and the root locale keeps lowercasing stable.
     * Mapping underscore and hyphen to space makes wi_fi and wi-fi tokenize alike. Null becomes
     * empty and matches nothing.
     */
    private static String normalize(String text, int maxCharacters) {
        if (text == null) return "";
        return Normalizer.normalize(text.substring(0, Math.min(text.length(), maxCharacters)),
                Normalizer.Form.NFKC).toLowerCase(Locale.ROOT)
                .replace('_', ' ').replace('-', ' ');
    }

    /**
     * A run of lowercase ASCII letters and digits becomes one term if it is longer than one char.
     * A Han run becomes its overlapping bigrams, so a run ABC yields AB and BC. Any other char
     * separates terms.
     */
    private static Set<String> terms(String text) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        for (int index = 0; index < text.length(); ) {
            char value = text.charAt(index);
            if (latin(value)) {
                int end = index + 1;
                while (end < text.length() && latin(text.charAt(end))) end++;
                String term = text.substring(index, end);
                if (term.length() > 1 && !STOP_WORDS.contains(term)) result.add(term);
                index = end;
            } else if (han(value)) {
                int end = index + 1;
                while (end < text.length() && han(text.charAt(end))) end++;
                if (end - index == 1) {
                    // A lone Han character is kept without a stop-word check.
                    result.add(text.substring(index, end));
                } else {
                    for (int start = index; start + 1 < end; start++) {
                        String term = text.substring(start, start + 2);
                        if (!STOP_WORDS.contains(term)) result.add(term);
                    }
                }
                index = end;
            } else {
                index++;
            }
        }
        return result;
    }

    private static Set<String> stopWords() {
        HashSet<String> result = new HashSet<>();
        // The Han entries are two characters long, so they can match the bigrams that terms
        // produces.
        Collections.addAll(result, "the", "an", "to", "for", "of", "in", "on", "off", "and", "or",
                "with", "please", "help", "me", "my", "turn", "open", "close", "帮我", "给我",
                "一下", "请帮", "打开", "关闭", "一下", "一个", "什么", "如何", "怎么");
        return Collections.unmodifiableSet(result);
    }

    /**
     * Covers CJK Extension A up to the end of the Unified Ideographs block. Surrogate pairs and
     * chars outside the block act as separators.
     */
    private static boolean han(char value) {
        return value >= '\u3400' && value <= '\u9fff';
    }

    /**
     * Uppercase is not needed because normalize lowercases first.
     */
    private static boolean latin(char value) {
        return (value >= 'a' && value <= 'z') || (value >= '0' && value <= '9');
    }

    /**
     * Pairs a candidate with its score and its candidate-list index, which breaks ties in the
     * sort.
     */
    private static final class Hit {
        final Object tool;
        final double score;
        final int order;

        Hit(Object tool, double score, int order) {
            this.tool = tool;
            this.score = score;
            this.order = order;
        }
    }
}
