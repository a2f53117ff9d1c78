package ru.torritra.torritra.news;

import androidx.annotation.Keep;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

@Keep
public interface NewsRequest {

    /**
     * A relative path, resolved against whatever base URL the Retrofit builder is given.
     */
    @GET("/page/news/")
    Call<List<News>> getNews();
}
