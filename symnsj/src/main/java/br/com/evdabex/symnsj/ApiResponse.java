package br.com.evdabex.symnsj;

/**
 * Código HTTP e corpo de uma resposta da API.
 */
class ApiResponse<T> {
	/**
	 * Both fields are set only in the constructor.
	 */
	private int code;
	private T data;

	public ApiResponse(int code, T data) {
		this.code = code;
		this.data = data;
	}

	public int getCode() {
		return code;
	}

	public T getData() {
		return data;
	}
}
