package com.torlaVio;

/**
 * Receives what MetadataTask read from a live stream's status page. After an error the task
 * reports the code with the stream's uri, then still hands LookupResult.empty() to
 * onLookupResult, so the screen always closes its progress dialog. Codes -1 and -3 mean the
 * stream has no status page to read, so a screen may skip that uri next time; -2 may pass.
 */
interface LookupListener {
    /** The server answered, but with no page (an HTTP status other than 200 OK). */
    int ERROR_NO_STATUS_PAGE = -1;
    /** The server could not be reached or the page not read. */
    int ERROR_UNREACHABLE = -2;
    /** The page read is not a status page. */
    int ERROR_NOT_STATUS_PAGE = -3;

    void onLookupResult(LookupResult result);

    void onLookupError(String uri, int code);
}
