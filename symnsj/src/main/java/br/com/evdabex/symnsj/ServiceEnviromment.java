package br.com.evdabex.symnsj;

public enum ServiceEnviromment {
    PROD, QA, DEV;

    /**
     * Converte o código do ambiente; valores desconhecidos resultam em PROD.
     */
    public static ServiceEnviromment fromString(String value) {
        // A null value throws NullPointerException, because a String switch dereferences it.
        switch(value) {
            case "0": return ServiceEnviromment.PROD;
            case "1": return ServiceEnviromment.QA;
            case "2": return ServiceEnviromment.DEV;

            default: return ServiceEnviromment.PROD;
        }
    }
}
