package br.com.evdabex.directory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in (stub) for the Evdabex directory API, a company server that can't be had here.
 * It answers, on a loopback port, the four calls that br.com.evdabex.symnsj.EvdabexApi makes,
 * from a JSON data file named at start (accounts, tenants, each tenant's sync configuration
 * and pending commands):
 *
 *   java -cp "stubs/target/classes:symnsj/target/lib/*" br.com.evdabex.directory.DirectoryApiStub 8099 stubs/directory.json
 */
public class DirectoryApiStub {

	private final JsonObject data;
	// chave emitida pelo /v2/api/auth -> conta
	private final Map<String, JsonObject> issuedKeys = new HashMap<>();
	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		DirectoryApiStub stub = new DirectoryApiStub(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("Directory API stub on http://127.0.0.1:" + stub.getPort());
	}

	public DirectoryApiStub(int port, Path dataFile) throws IOException {
		try (Reader reader = Files.newBufferedReader(dataFile)) {
			data = JsonParser.parseReader(reader).getAsJsonObject();
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v2/api/auth", ex -> answer(ex, this::auth));
		server.createContext("/v2/api/listar_tenants_conta/", ex -> answer(ex, this::listarTenantsConta));
		server.createContext("/v2/api/gera_cofiguracao_sincronia/", ex -> answer(ex, this::configuracao));
		server.createContext("/v2/api/sincronizar_tenant/", ex -> answer(ex, this::comandos));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private interface Call {
		JsonElement answer(String apiKey, Map<String, String> form);
	}

	private static class ApiError extends RuntimeException {
		final int code;

		ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private synchronized void answer(HttpExchange ex, Call call) throws IOException {
		int code = 200;
		JsonElement body;
		try {
			if (!"POST".equals(ex.getRequestMethod())) {
				throw new ApiError(405, "Method not allowed");
			}
			String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			body = call.answer(ex.getRequestHeaders().getFirst("ApiKey"), parseForm(form));
		} catch (RuntimeException e) {
			// uma falha do próprio servidor (dados incompletos) responde 500
			code = e instanceof ApiError ? ((ApiError) e).code : 500;
			JsonObject error = new JsonObject();
			error.addProperty("message", e.getMessage());
			body = error;
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> values = new HashMap<>();
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static JsonObject find(JsonArray items, String field, String value) {
		for (JsonElement item : items) {
			if (item.getAsJsonObject().get(field).getAsString().equals(value)) {
				return item.getAsJsonObject();
			}
		}
		return null;
	}

	private JsonElement auth(String apiKey, Map<String, String> form) {
		JsonObject account = find(data.getAsJsonArray("accounts"), "email", form.get("email"));
		if (account == null || !account.get("senha").getAsString().equals(form.get("senha"))) {
			throw new ApiError(401, "Invalid e-mail or password");
		}
		String key = UUID.randomUUID().toString();
		issuedKeys.put(key, account);
		JsonObject out = new JsonObject();
		out.addProperty("apiKey", key);
		return out;
	}

	private JsonObject account(String apiKey) {
		JsonObject account = apiKey == null ? null : issuedKeys.get(apiKey);
		if (account == null) {
			throw new ApiError(401, "Invalid ApiKey");
		}
		return account;
	}

	private JsonElement listarTenantsConta(String apiKey, Map<String, String> form) {
		JsonArray out = new JsonArray();
		for (JsonElement id : account(apiKey).getAsJsonArray("tenants")) {
			JsonObject tenant = find(data.getAsJsonArray("tenants"), "tenant", id.getAsString());
			JsonObject item = new JsonObject();
			item.add("tenant", tenant.get("tenant"));
			item.add("codigo", tenant.get("codigo"));
			item.add("nome", tenant.get("nome"));
			out.add(item);
		}
		return out;
	}

	// O tenant do api token, ou o tenant do formulário entre os da conta da chave emitida; só com a sincronia ativa.
	private JsonObject tenant(String apiKey, Map<String, String> form, boolean tokenOnly) {
		JsonArray tenants = data.getAsJsonArray("tenants");
		JsonObject tenant = apiKey == null ? null : find(tenants, "apiToken", apiKey);
		if (tenant == null && !tokenOnly) {
			String id = form.get("tenant");
			for (JsonElement own : account(apiKey).getAsJsonArray("tenants")) {
				if (own.getAsString().equals(id)) {
					tenant = find(tenants, "tenant", id);
				}
			}
			if (tenant == null) {
				throw new ApiError(404, "Unknown tenant " + id);
			}
		}
		if (tenant == null) {
			throw new ApiError(401, "Invalid ApiKey");
		}
		if (!tenant.get("ativo").getAsBoolean()) {
			throw new ApiError(403, "Sync is turned off for tenant " + tenant.get("tenant").getAsString());
		}
		return tenant;
	}

	private JsonElement configuracao(String apiKey, Map<String, String> form) {
		return tenant(apiKey, form, false).get("configuracao");
	}

	// Os comandos pendentes são entregues uma só vez.
	private JsonElement comandos(String apiKey, Map<String, String> form) {
		JsonObject tenant = tenant(apiKey, form, true);
		JsonObject out = new JsonObject();
		out.add("comandos", tenant.remove("comandos"));
		tenant.add("comandos", new JsonArray());
		return out;
	}
}
