// Stand-in for the contract-extraction service, in process (no network). A task reads the text
// file at the attachment's url and finds the lines "label: value" whose label is the display name
// of a requested field: a head field gets every distinct value found, an entry field one value per
// line, in order (one per row). The task runs at its first poll, which reports "running"; later
// polls report "success" with the values, or "error" with a message when the file can't be read.
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ExtractServer {
    private static final Map<String, Map<String, Object>> TASKS = new ConcurrentHashMap<>();

    /**
     * Request: "url", "textFields" and "tableFields" (field key to display name), and what the
     * caller tells about the bill. Answers "status" success with the task id in "data".
     */
    public static Map<String, Object> createTask(Map<String, Object> request) {
        String taskId = UUID.randomUUID().toString();
        Map<String, Object> task = new HashMap<>();
        task.put("request", request);
        TASKS.put(taskId, task);
        Map<String, Object> response = new HashMap<>();
        response.put("status", "success");
        response.put("data", taskId);
        return response;
    }

    /** "status" running/success/error; on success "textValues" and "tableValues", on error "msg". */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> queryTask(String taskId) {
        Map<String, Object> task = TASKS.get(taskId);
        Map<String, Object> response = new HashMap<>();
        if (task == null) {
            response.put("status", "error");
            response.put("msg", "unknown task " + taskId);
            return response;
        }
        Map<String, Object> outcome = (Map<String, Object>) task.get("outcome");
        if (outcome == null) {
            task.put("outcome", run((Map<String, Object>) task.get("request")));
            response.put("status", "running");
            return response;
        }
        TASKS.remove(taskId);
        return outcome;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> run(Map<String, Object> request) {
        Map<String, Object> outcome = new HashMap<>();
        String url = (String) request.get("url");
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(),
                StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        } catch (IOException e) {
            outcome.put("status", "error");
            outcome.put("msg", "附件文件无法读取：" + url);
            return outcome;
        }
        outcome.put("status", "success");
        outcome.put("textValues", find(lines, (Map<String, String>) request.get("textFields"), true));
        outcome.put("tableValues", find(lines, (Map<String, String>) request.get("tableFields"), false));
        return outcome;
    }

    private static Map<String, List<String>> find(List<String> lines, Map<String, String> fields, boolean distinct) {
        Map<String, List<String>> values = new LinkedHashMap<>();
        for (String line : lines) {
            int colon = line.replace('：', ':').indexOf(':');
            if (colon < 0) {
                continue;
            }
            String label = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (field.getValue().equals(label)) {
                    List<String> found = values.computeIfAbsent(field.getKey(), k -> new ArrayList<>());
                    if (!distinct || !found.contains(value)) {
                        found.add(value);
                    }
                }
            }
        }
        return values;
    }
}
