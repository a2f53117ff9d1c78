/*
 * Retrofit service whose getNews call sends a GET to /page/news/ against the base URL and yields
 * the parsed News list.
 */
package ru.torritra.torritra.news;

import androidx.annotation.Keep;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

@Keep
public interface NewsRequest {

    @GET("/page/news/")
    Call<List<News>> getNews();
}
