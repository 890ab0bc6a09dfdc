package tordarex;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.DiagnosticSeverity;
import org.eclipse.lsp4j.DidChangeConfigurationParams;
import org.eclipse.lsp4j.DidChangeWatchedFilesParams;
import org.eclipse.lsp4j.services.WorkspaceService;

/**
 * Applies configuration the client pushes through workspace/didChangeConfiguration to the shared
 * flags in Util and to the parent server.
 */
public class AMPLWorkspaceService implements WorkspaceService {
	/**
	 * Parent language server which created the service.
	 */
	private final AMPLLanguageServer server;

	/**
	 * Initializes the AMPLWorkspaceService with the associated AMPLLanguageServer
	 * instance.
	 *
	 * @param server the parent language server
	 */
	public AMPLWorkspaceService(AMPLLanguageServer server) {
		this.server = server;
	}

	/**
	 * Recursively logs settings from the VS Code configuration.
	 *
	 * @param settings the settings to log
	 * @param prefix   the current settings prefix for nested settings
	 */
	@SuppressWarnings("unchecked")
	private void logSettingsRecursively(Map<String, Object> settings, String prefix) {
		// Nested maps become dotted keys. For example, {"a": {"b": 1}} with an empty prefix logs
		// "a.b = 1".
		for (Map.Entry<String, Object> entry : settings.entrySet()) {
			String key = prefix.isEmpty() ? entry.getKey() : prefix + "." + entry.getKey();
			Object value = entry.getValue();
			if (value instanceof Map) {
				logSettingsRecursively((Map<String, Object>) value, key);
			} else {
				Util.log(key + " = " + value);
			}
		}
	}

	/**
	 * Converts a JsonObject to a Map<String, Object>.
	 *
	 * @param jsonObj JsonObject to convert
	 * @return Map<String, Object> converted from JsonObject
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> jsonObjectToMap(JsonObject jsonObj) {
		// Gson turns JSON objects into nested maps and JSON numbers into Double, so casts on the
		// result must expect those types.
		return new Gson().fromJson(jsonObj, Map.class);
	}

	/**
	 * Called when configuration changes are detected.
	 *
	 * @param params Parameters for the DidChangeConfiguration notification.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void didChangeConfiguration(DidChangeConfigurationParams params) {
		Object settings = params.getSettings();
		Map<String, Object> settingsMap;

		// Settings are accepted either as a Gson JsonObject or as an already decoded Map. Any
		// other shape is logged and ignored.
		if (settings instanceof JsonObject) {
			settingsMap = jsonObjectToMap((JsonObject) settings);
		} else if (settings instanceof Map) {
			settingsMap = (Map<String, Object>) settings;
		} else {
			Util.log("Settings are not in the expected format: " + (settings == null ? null : settings.getClass().getName()));
			return;
		}

		// Unwraps the "vsampl" section when the whole configuration is sent, so both shapes are
		// read the same way below.
		if (settingsMap.containsKey("vsampl")) {
			settingsMap = (Map<String, Object>) settingsMap.get("vsampl");
		}

		if (settingsMap.containsKey("filesToParse")) {
			server.updateFilesToParse((List<String>) settingsMap.get("filesToParse"));
		}

		if (settingsMap.containsKey("diagnosticsEnabled")) {
			Util.diagnosticsEnabled = (Boolean) settingsMap.get("diagnosticsEnabled");
		}

		if (settingsMap.containsKey("diagnosticSeverity")) {
			String severity = (String) settingsMap.get("diagnosticSeverity");
			// Matching ignores case. An unrecognised value leaves the previous severity in place.
			switch (severity.toUpperCase()) {
			case "ERROR":
				Util.diagnosticSeverity = DiagnosticSeverity.Error;
				break;
			case "WARNING":
				Util.diagnosticSeverity = DiagnosticSeverity.Warning;
				break;
			case "INFORMATION":
				Util.diagnosticSeverity = DiagnosticSeverity.Information;
				break;
			case "HINT":
				Util.diagnosticSeverity = DiagnosticSeverity.Hint;
				break;
			default:
				break;
			}
		}

		// The open document is parsed and published again once both flags are set, so that the
		// new diagnostics setting takes effect at once.
		if (settingsMap.containsKey("diagnosticsEnabled")) {
			((AMPLTextDocumentService) server.getTextDocumentService()).parseAll();
		}

		// Logged even when no known key was present, so it always shows the values now in force.
		Util.logMessage.accept(Util.LogLevel.INFO,
				"Configuration updated: DiagnosticsEnabled=" + Util.diagnosticsEnabled + ", Severity="
						+ Util.diagnosticSeverity);
	}

	/**
	 * Called when watched files are changed.
	 *
	 * @param didChangeWatchedFilesParams Parameters for the DidChangeWatchedFiles
	 *                                    notification.
	 */
	@Override
	public void didChangeWatchedFiles(DidChangeWatchedFilesParams didChangeWatchedFilesParams) {

	}

}
