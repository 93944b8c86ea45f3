package com.evbetia.player.model.update.validators;

/**
 * Accepts every response; used when no validator is given.
 */
public class EmptyHttpResponseValidator extends HttpResponseValidatorBase {
}
