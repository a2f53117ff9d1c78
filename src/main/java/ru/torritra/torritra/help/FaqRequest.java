/*
 * Declares the Retrofit GET call for the FAQ list. HelpViewModel builds it against the configured
 * API endpoint.
 */
package ru.torritra.torritra.help;

import androidx.annotation.Keep;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

@SuppressWarnings("WeakerAccess")
@Keep
public interface FaqRequest {

	@GET("/page/faq/")
	Call<List<HelpItem>> getFaq();

}
