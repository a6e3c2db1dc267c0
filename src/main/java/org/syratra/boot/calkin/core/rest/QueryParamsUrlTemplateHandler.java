/*
 * Expands URL templates so that variables not named in the template become query parameters. The
 * map-based expand splits the variables with getPathVariables and appends the leftovers to the URL
 * through UriComponentsBuilder. It then hands the rebuilt template and the path variables to the
 * inherited expansion. The varargs expand first turns positional values and bean properties into a
 * name map, then delegates to the map-based one. sanitizeSource strips nested braces so that
 * NAMES_PATTERN sees one match per template variable.
 */
package org.syratra.boot.calkin.core.rest;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.springframework.beans.BeanUtils;
import org.springframework.web.util.DefaultUriBuilderFactory;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

/**
 * 带有查询参数个restTemplate url处理器
 *
 */
public class QueryParamsUrlTemplateHandler extends DefaultUriBuilderFactory {

    /**
     * Captures the text between a '{' and the nearest following '}' as long as it holds no '/', so
     * "{a}/{b}" yields "a" and "b"; nested braces have to be removed first by sanitizeSource.
     */
    private static final Pattern NAMES_PATTERN = Pattern.compile("\\{([^/]+?)\\}");

    /**
     * The template must be an absolute http or https URL because fromHttpUrl parses it. Every
     * entry whose key is not a matched path variable becomes a query parameter, and null values
     * are left out of the query.
     */
    @Override
    public URI expand(String uriTemplate, Map<String, ?> uriVariables) {
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromHttpUrl(uriTemplate);
        Map<String, ?> pathVariables = getPathVariables(uriTemplate, uriVariables);
        // entriesOnlyOnLeft keeps only keys absent from pathVariables; a template variable whose
        // value is null is also absent there, so it lands here and is then skipped by the null
        // check below.
        Map<String, ?> queryParam = Maps.difference(uriVariables, pathVariables).entriesOnlyOnLeft();
        queryParam.forEach((k, v) -> {
            if (v == null) {
                return;
            }
            if (v instanceof Object[]) {
                Object[] arrayParam = (Object[]) v;
                // Elements are encoded one by one and joined with "&k=", so the single queryParam
                // value repeats the key: key "ids" with {1, 2} gives "ids=1&ids=2" in the built
                // URL.
                String strArrayParam = Stream.of(arrayParam).map(this::encode).collect(
                        Collectors.joining("&" + k + "="));
                uriComponentsBuilder.queryParam(k, strArrayParam);
            } else if (v instanceof Iterable) {
                Iterable<?> iterable = (Iterable<?>) v;
                // Same joining as for arrays, applied to any Iterable such as a List or Set; the
                // stream is sequential, so iteration order is kept.
                String strArrayParam = StreamSupport.stream(iterable.spliterator(), false).map(this::encode).collect(
                        Collectors.joining("&" + k + "="));
                uriComponentsBuilder.queryParam(k, strArrayParam);
            } else {
                uriComponentsBuilder.queryParam(k, encode(v));
            }
        });
        // Building to a plain string keeps the remaining {name} placeholders in place, so the
        // superclass can still fill them from pathVariables.
        uriTemplate = uriComponentsBuilder.build().toUriString();
        return super.expand(uriTemplate, pathVariables);
    }

    /**
     * VALUES_ONLY 模式下逐个编码查询参数的值(列表按元素编码)
     */
    private String encode(final Object value) {
        // String.valueOf means any object contributes its toString() text, and null becomes
        // "null"; in any mode other than VALUES_ONLY that text is returned unchanged.
        final String str = String.valueOf(value);
        return getEncodingMode().equals(DefaultUriBuilderFactory.EncodingMode.VALUES_ONLY) ? UriUtils.encode(str, StandardCharsets.UTF_8) : str;
    }

    public URI expand(String uriTemplate, Object... uriVars) {
        Map<String, Object> uriVariables = Maps.newHashMap();
        // 简单值按位置对应模板中的变量名
        Matcher matcher = NAMES_PATTERN.matcher(uriTemplate.indexOf(':') != -1 ? sanitizeSource(uriTemplate) : uriTemplate);
        for (int i = 0; i < uriVars.length; i++) {
            Object o = uriVars[i];
            if (o == null || BeanUtils.isSimpleValueType(o.getClass())) {
                // Only simple values advance the matcher. When the template runs out of names the
                // position index becomes the key, so a third simple argument with only two
                // placeholders is stored under "2".
                uriVariables.put(matcher.find() ? matcher.group(1) : String.valueOf(i), o);
            } else {
                ((JSONObject) JSONObject.toJSON(o)).forEach((k, v) -> {
                    if (v != null) {
                        // putIfAbsent keeps the first value seen for a key, so a later bean never
                        // overwrites an earlier bean property or positional value of the same
                        // name; null properties are skipped.
                        uriVariables.putIfAbsent(k, v);
                    }
                });
            }
        }
        return expand(uriTemplate, uriVariables);
    }

    /**
     * Returns the variables that expand would turn into query parameters, using the same split as
     * the map-based expand.
     */
    public Map<String, ?> getQueryParam(String uriTemplate, Map<String, ?> uriVariables) {
        MapDifference<String, Object> difference = Maps.difference(
                uriVariables, getPathVariables(uriTemplate, uriVariables));
        return difference.entriesOnlyOnLeft();
    }

    /**
     * Returns only names that occur in the template and have a non-null value in uriVariables; a
     * null template or one without '{' yields an empty map. The template is sanitized only when it
     * contains ':', and the captured name keeps any text after that colon.
     */
    public Map<String, ?> getPathVariables(String uriTemplate, Map<String, ?> uriVariables) {
        if (uriTemplate == null) {
            return Maps.newHashMap();
        }
        if (uriTemplate.indexOf('{') == -1) {
            return Maps.newHashMap();
        }
        if (uriTemplate.indexOf(':') != -1) {
            uriTemplate = sanitizeSource(uriTemplate);
        }
        Map<String, Object> pathVariables = Maps.newHashMap();
        Matcher matcher = NAMES_PATTERN.matcher(uriTemplate);
        while(matcher.find()) {
            String matchKey = matcher.group(1);
            Object value = uriVariables.get(matchKey);
            if (value != null) {
                pathVariables.put(matchKey, value);
            }
        }
        return pathVariables;
    }

    /**
     * Drops every character inside a nested brace pair, along with the inner closing brace,
     * tracking depth in level. Example: {id:\d{3}} becomes {id:\d}, so the pattern captures
     * "id:\d" as one name.
     */
    private static String sanitizeSource(String source) {
        int level = 0;
        StringBuilder sb = new StringBuilder();
        for (char c : source.toCharArray()) {
            if (c == '{') {
                level++;
            }
            if (c == '}') {
                level--;
            }
            // Characters at depth 2 or more are skipped, as is a '}' that brings depth back to 1;
            // the outer '{' (depth 1 after counting) and outer '}' (depth 0) are kept.
            if (level > 1 || (level == 1 && c == '}')) {
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
