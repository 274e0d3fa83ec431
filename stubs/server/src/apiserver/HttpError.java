// Replacement for the app's API server, which can't be had here: an error answer (HTTP status, code and message).
package apiserver;

import com.fasterxml.jackson.databind.node.ObjectNode;

final class HttpError extends RuntimeException {
    final int status;
    final String code;

    HttpError(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    /** {"code", "i18nMsg", "errors":[{"code", "message"}]}: read as an authentication answer or as an answer with errors. */
    ObjectNode body() {
        ObjectNode body = Store.MAPPER.createObjectNode().put("code", code).put("i18nMsg", getMessage());
        body.putArray("errors").addObject().put("code", code).put("message", getMessage());
        return body;
    }
}
