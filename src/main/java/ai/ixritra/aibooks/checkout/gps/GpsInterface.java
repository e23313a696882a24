/*
 * Declares the print server's calls, each relative to the base URL that GPSManager configures.
 * Every call carries the Authorization and X-Env headers, filled from GPSManager's getGpsAuth and
 * getGpsEnv. Each call returns a Call that the caller enqueues, and callbacks arrive on the main
 * looper.
 */
package ai.ixritra.aibooks.checkout.gps;

import com.dranoto.v3.gps.model.Surface;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/** The print (GPS) server's REST endpoints: books, reorders, the files and cover surface of a book and order logs. */
public interface GpsInterface {
    @POST("books")
    Call<CreateBookResponse> createBook(@Header("Authorization") String auth, @Header("X-Env") String env, @Body CreateBookRequest request);

    @POST("books/reorder")
    Call<ReorderBookResponse> reorderBook(@Header("Authorization") String auth, @Header("X-Env") String env, @Body ReorderBookRequest request);

    /**
     * The file's bytes go as the raw body, and name becomes a path segment under the book.
     */
    @POST("books/{bookId}/files/{name}")
    Call<ResponseBody> uploadFile(@Header("Authorization") String auth, @Header("X-Env") String env, @Path("bookId") String bookId, @Path("name") String name, @Body RequestBody file);

    /**
     * The cover Surface is sent as JSON through the Gson converter.
     */
    @POST("books/{bookId}/cover")
    Call<ResponseBody> uploadCover(@Header("Authorization") String auth, @Header("X-Env") String env, @Path("bookId") String bookId, @Body Surface cover);

    /**
     * The log goes as a plain-text body; GPSManager.pushLog sends it under an order's key.
     */
    @POST("logs/{key}")
    Call<ResponseBody> pushLog(@Header("Authorization") String auth, @Header("X-Env") String env, @Path("key") String key, @Body RequestBody log);
}
