/*
 * Talks to an HTTP service at urlBase to fetch sync configuration as JSON. It authenticates with
 * the stored API token when there is one, and otherwise with email and password plus a tenant
 * chosen at the console. Every request method opens its own HttpURLConnection, POSTs a
 * form-encoded body and passes the connection to parseResponse, which yields a status code and
 * body. handleResponse then turns that pair into a log line or an exception, and parseJson reads
 * the body. The constructor fields are the only shared state and nothing changes them afterwards.
 */
package br.com.evdabex.symnsj;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;

import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvdabexApi {
	final static Logger log = LoggerFactory.getLogger(EvdabexApi.class);

	private String urlBase;
	private String email;
	private String password;
	private String apiToken;

	public EvdabexApi(String urlBase, String email, String password, String apiToken) {
		this.urlBase = urlBase;
		this.email = email;
		this.password = password;
		this.apiToken = apiToken;
	}

	/**
	 * Token mode is chosen whenever apiToken is non-empty; this also decides whether getConfigJson
	 * sends a tenant field.
	 */
	private Boolean authViaApiToken(){
		return !(this.apiToken.isEmpty());
	}

	/**
	 * Reads the body from the normal stream for 2xx statuses and from the error stream otherwise.
	 * When there is no error stream it substitutes an empty one, so an error reply without a body
	 * yields an empty string.
	 */
	private ApiResponse<String> parseResponse(HttpURLConnection httpconnection) throws IOException {
		int httpStatus = httpconnection.getResponseCode();

		InputStream stream;
		if(httpStatus >= 200 && httpStatus <= 299) {
			stream = httpconnection.getInputStream();
		}else{
			stream = Objects.requireNonNullElse(httpconnection.getErrorStream(), InputStream.nullInputStream());
		}

		// Buffer a resposta
		BufferedReader in = new BufferedReader(new InputStreamReader(stream));
		String inputLine;
		StringBuffer content = new StringBuffer();
		// readLine strips line terminators, so a multi-line body comes back joined into one line.
		while ((inputLine = in.readLine()) != null) {
			content.append(inputLine);
		}
		in.close();

		return new ApiResponse<String>(httpStatus, content.toString());
	}
	
	/**
	 * Returns {status as text, body}; callers pass it through handleResponse before using the
	 * body.
	 */
	private String[] getConfigJson(String apiKey, int tenant) throws Exception {
		URL url = new URL(urlBase+"/v2/api/gera_cofiguracao_sincronia/");
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		con.setRequestProperty("ApiKey", apiKey);
		con.setRequestMethod("POST");

		// Cria conexão de saída
		con.setDoOutput(true);
		DataOutputStream out = new DataOutputStream(con.getOutputStream());

		// Prepara Post
		if(! authViaApiToken()){
			out.write(("tenant=" + tenant).getBytes());
		}

		// Envia Post
		out.flush();
		out.close();

		ApiResponse<String> response = parseResponse(con);

		con.disconnect();
		return new String[] {String.valueOf(response.getCode()), response.getData() };
	}

	/**
	 * Throws BadRequestException for any 4xx, preferring the "message" field of a JSON body and
	 * falling back to the raw body when that field cannot be read. A plain 200 always logs
	 * success. Any other 2xx passes only with a non-empty success message. With an empty one, as
	 * the tenant listing call passes, it throws like any other status, so a 201 there fails.
	 */
	private void handleResponse(String[] response, String successMessage, String failmessage) throws Exception{
		int code = Integer.parseInt(response[0]);
		if (code >= 400 && code <= 499) {
			String message = "";
			try{
				JsonObject json = parseJson(response[1]);
				message = json.get("message").getAsString();
			}catch(Exception ex) {
				message = response[1];
			}
			throw new BadRequestException(failmessage + " " + response[0] + " - " + message);
		} else if (code == 200) {
			log.info(successMessage);
		} else {
			if(code >= 200 && code <= 299 && !successMessage.equals("")) {
        log.info(successMessage);
      }else{
        throw new Exception(failmessage + " " + response[1]);
      }
		}
	}

	private JsonObject parseJson(String input) {
		JsonParser parser = new JsonParser();
		// The cast throws ClassCastException when the body's top level is not an object, such as
		// an array.
		return (JsonObject) parser.parse(input);
	}

	private JsonArray parseJsonArray(String input) {
		JsonParser parser = new JsonParser();
		return parser.parse(input).getAsJsonArray();
	}

	public JsonObject getReloadConfig() throws Exception{
		URL url = new URL(urlBase+"/v2/api/sincronizar_tenant/");
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		con.setRequestProperty("ApiKey", this.apiToken);
		con.setRequestMethod("POST");

		// Cria conexão de saída
		con.setDoOutput(true);
		DataOutputStream out = new DataOutputStream(con.getOutputStream());

		// Envia Post
		out.flush();
		out.close();

		ApiResponse<String> response = parseResponse(con);

		con.disconnect();

		// Packs the reply into the same status/body pair the other calls return, so handleResponse
		// can check it.
		String [] resp = {String.valueOf(response.getCode()), response.getData() };

		handleResponse(resp, "Configuração de reload carregada com sucesso", "Erro ao carregar Configuração de reload: ");

		return parseJson(resp[1]);
	}

	/**
	 * Token mode fetches configuration straight away. Otherwise, when email and password are both
	 * non-empty, it logs in, reads apiKey from the login reply, lists the account's tenants and
	 * asks at the console which one to load. When neither mode applies, control falls through to
	 * the final exception.
	 */
	public JsonObject getSymmetricsJsonConfigFromService() throws Exception{

		String[] response = {};
		JsonObject json = null;

		if(authViaApiToken()){
			log.info("Realizando a autenticação via apiToken");
			log.info("Carregando Configuração de sincronia via apiToken");

			response = getConfigJson(this.apiToken, 0);

			handleResponse(response, "Configuração de sincronia carregada com sucesso", "Não foi possível carregar Configuração sincronia: ");

			return parseJson(response[1]);
		}else{
			JsonArray nodes = null;
			if(!"".equals(this.email) && !"".equals(this.password)){

				log.info("Autenticando como "+ this.email);
				response = auth(this.email, this.password);

				handleResponse(response, "Autenticado com sucesso", "Erro na autenticação:");

				json = parseJson(response[1]);
				String apiKey = json.get("apiKey").getAsString();

				response = listarTenantsConta(apiKey);
				handleResponse(response, "", "Erro ao carregar Tenants da conta:");
				nodes = parseJsonArray(response[1]);

				Iterator<JsonElement> iterator = nodes.iterator();

				// mapa dos tenants
				Map<Integer, JsonObject> tenants = new HashMap<Integer, JsonObject>();

				StringBuffer buf = new StringBuffer();
				int i = 0;
				while (iterator.hasNext()) {
					JsonObject node = iterator.next().getAsJsonObject();

					// Mostra na forma 1 : codigo - nome
					i++;
					tenants.put(i, node);
					buf.append(i + " : " + node.get("codigo").getAsString() + " - " + node.get("nome").getAsString())
              .append("\r\n");
				}

				Scanner input = new Scanner(System.in);
			    try {

			    	while(true){
			    		System.out.println("Selecione o Tenant digitando o número correspondente abaixo:");
			    		System.out.print(buf.toString());

			    		// Unparsable input becomes -1, which is never a menu key, so it takes the
			    		// not-found branch.
			    		int id = NumberUtils.toInt(input.next(), -1);

			            if(tenants.containsKey(id)){
			            	// The menu number only picks the node; the request uses that node's
			            	// own "tenant" value.
			            	int tenant = tenants.get(id).get("tenant").getAsInt();

			    			log.info("Carregando Configuração de sincronia");

			    			response = getConfigJson(apiKey, tenant);

			    			handleResponse(response, "Configuração de sincronia carregada com sucesso", "Erro ao carregar Configuração sincronia: ");

			    			return parseJson(response[1]);
			            }else{
			            	System.out.println("O número informado não existe, Continua? s/n");
			            	String r = input.next();
			            	// Only "s", in any letter case, shows the menu again. Any other answer
			            	// ends the whole JVM with status 0 instead of returning or throwing.
			            	if(r.toLowerCase().equals("s")){
			            		continue;
			            	}else{
			            		System.exit(0);
			            	}
			            }
			    	}
			    } finally {
			      // Closing this Scanner also closes System.in, so later console reads in the same
			      // process cannot succeed.
			      input.close();
			    }
			}
		}
		throw new Exception("Parâmetros de Usuário e/ou Senha não foram informados.");
	}

	@Deprecated
	public String[] auth(String email, String senha) throws Exception {
		URL url = new URL(urlBase + "/v2/api/auth");
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		con.setRequestMethod("POST");

		// Cria conexão de saída
		con.setDoOutput(true);
		// Both values are URL-encoded as UTF-8, so characters like & or = in a password cannot
		// split the form fields.
		DataOutputStream out = new DataOutputStream(con.getOutputStream());

		// Prepara Post
		out.write(("email=" + URLEncoder.encode(String.valueOf(email), "UTF-8")
				+ "&senha=" + URLEncoder.encode(String.valueOf(senha), "UTF-8")).getBytes());

		// Envia Post
		out.flush();
		out.close();

		ApiResponse<String> response = parseResponse(con);

		con.disconnect();
		return new String[] { String.valueOf(response.getCode()), response.getData() };
	}

	@Deprecated
	public String[] listarTenantsConta(String apiKey) throws Exception {
		// Sends an empty POST body, so the only account data sent is the ApiKey header.
		URL url = new URL(urlBase + "/v2/api/listar_tenants_conta/");
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		con.setRequestProperty("ApiKey", apiKey);
		con.setRequestMethod("POST");

		// Cria conexão de saída
		con.setDoOutput(true);
		DataOutputStream out = new DataOutputStream(con.getOutputStream());

		// Envia Post
		out.flush();
		out.close();

		ApiResponse<String> response = parseResponse(con);

		con.disconnect();
		return new String[] { String.valueOf(response.getCode()), response.getData() };
	}
}
