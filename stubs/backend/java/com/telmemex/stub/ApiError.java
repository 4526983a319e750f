// Stand-in for the app's backend, for local runs and tests only (a replacement, not the real service):
// a refused request, answered with this HTTP status and {"code":status,"message":...,"data":null}.
package com.telmemex.stub;

final class ApiError extends RuntimeException {
    final int status;

    ApiError(int status, String message) {
        super(message);
        this.status = status;
    }
}
