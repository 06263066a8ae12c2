/*
 * Wraps the diary requests for asynchronous use in the same way as the account calls. Each
 * xxxAsync method records arguments on the handler, then submits a Callable to the inherited
 * taskRunner and returns the Future. The task calls the abstract blocking method a subclass
 * supplies, then calls onResponse with the result or onError with a caught HttpRequestException,
 * each tagged with a FamilyDiary ApiRequest constant. Paged reads return ResponseBeanWithRange
 * through the same path, while the other methods return ResponseBean.
 */
package cn.syvovio.chcare.core.webapi.async;

import cn.syvovio.chcare.core.webapi.ApiConstants;
import cn.syvovio.chcare.core.webapi.bean.DiaryComment;
import cn.syvovio.chcare.core.webapi.bean.DiaryInfo;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.bean.ResponseBeanWithRange;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * 家庭日记 异步请求 API
 */

public abstract class FamilyDiaryAsyncApi extends ApiConstants implements ServiceApi {
    /**
     * 添加个人日记
     */
    public <T> Future<ResponseBean<?>> addPersonalDiaryAsync(final DiaryInfo request, final ArrayList<File> files, ResponseHandler<T> handler) {
        // The diary info and the file list are recorded by reference; addPersonalDiary later
        // receives the same two objects.
        handler.setParams(request, files);
        return taskRunner.submit(new Callable<ResponseBean<?>>() {
            @Override
            public ResponseBean<?> call() throws Exception {
                return request();
            }

            public ResponseBean<?> request() {
                ResponseBean responseBean = null;
                try {
                    // Runs on the task thread, so the files are read when the task executes, not
                    // when addPersonalDiaryAsync is called.
                    responseBean = addPersonalDiary(request, files);
                    handler.onResponse(responseBean, ApiRequest.WebApi_FamilyDiary_addPersonalDiary);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_FamilyDiary_addPersonalDiary);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by addPersonalDiaryAsync.
     */
    public abstract ResponseBean<?> addPersonalDiary(DiaryInfo request, ArrayList<File> files) throws HttpRequestException;

    /**
     * 获取个人日记
     *
     * @param userId
     * @param year
     * @param month
     * @param offset
     * @param number
     */
    public <T> Future<ResponseBeanWithRange<?>> getPersonalDiaryAsync(final int userId, final int year,
                                                                       final int month, final int offset, final int number, ResponseHandler<T> handler) {
        handler.setParams(userId, year, month, number);
        // This Callable yields ResponseBeanWithRange rather than ResponseBean, so the Future's
        // type differs from the non-paged methods.
        return taskRunner.submit(new Callable<ResponseBeanWithRange<?>>() {
            @Override
            public ResponseBeanWithRange<?> call() throws Exception {
                return request();
            }

            public ResponseBeanWithRange<?> request() {
                ResponseBeanWithRange responseBean = null;
                try {
                    // All five ints are passed to getPersonalDiary in its declared order: userId,
                    // year, month, offset, number.
                    responseBean = getPersonalDiary(userId, year, month, offset, number);
                    handler.onResponse(responseBean, ApiRequest.WebApi_FamilyDiary_getPersonalDiary);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_FamilyDiary_getPersonalDiary);
                }
                // Null here means getPersonalDiary threw HttpRequestException and onError has
                // already run.
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by getPersonalDiaryAsync.
     */
    public abstract ResponseBeanWithRange<?> getPersonalDiary(int userId, int year, int month, int offset, int number) throws HttpRequestException;

    /**
     * 获取家庭日记
     *
     * @param familyId          familyId
     * @param offset            offset
     * @param number            number
     * @param order
     * @param createUserIds
     * @param isRead
     */
    public <T> Future<ResponseBeanWithRange<?>> getFamilyDiaryAsync(final int familyId,
                                                                     final int offset, final int number, final int order, final long createUserIds,
                                                                     final boolean isRead, ResponseHandler<T> handler) {
        // familyId, offset, number, order and createUserIds are recorded in the order the local
        // getFamilyDiary takes them.
        handler.setParams(familyId, offset, number, order, createUserIds);
        return taskRunner.submit(new Callable<ResponseBeanWithRange<?>>() {
            @Override
            public ResponseBeanWithRange<?> call() throws Exception {
                return request();
            }

            public ResponseBeanWithRange<?> request() {
                ResponseBeanWithRange responseBean = null;
                try {
                    // isRead is passed only to getFamilyDiary, along with the five other values.
                    responseBean = getFamilyDiary(familyId, offset, number, order, createUserIds, isRead);
                    handler.onResponse(responseBean, ApiRequest.WebApi_FamilyDiary_getFamilyDiary);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_FamilyDiary_getFamilyDiary);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by getFamilyDiaryAsync.
     */
    public abstract ResponseBeanWithRange<?> getFamilyDiary(int familyId, int offset, int number, int order, long createUserIds, boolean isRead) throws HttpRequestException;

    /**
     * 评论日记
     *
     * @param comment
     */
    public <T> Future<ResponseBean<?>> addDiaryCommentAsync(final DiaryComment comment, ResponseHandler<T> handler) {
        // The DiaryComment reference is recorded and passed to addDiaryComment, with no copy made
        // here.
        handler.setParams(comment);
        return taskRunner.submit(new Callable<ResponseBean<?>>() {
            @Override
            public ResponseBean<?> call() throws Exception {
                return request();
            }

            public ResponseBean<?> request() {
                ResponseBean responseBean = null;
                try {
                    // Reports under WebApi_FamilyDiary_addDiaryComment, which is separate from the
                    // tag used when comments are read.
                    responseBean = addDiaryComment(comment);
                    handler.onResponse(responseBean, ApiRequest.WebApi_FamilyDiary_addDiaryComment);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_FamilyDiary_addDiaryComment);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by addDiaryCommentAsync.
     */
    public abstract ResponseBean<?> addDiaryComment(DiaryComment comment) throws HttpRequestException;

    /**
     * 获取日记评论
     *
     * @param diaryId
     * @param offset
     * @param number
     * @param flag
     * @param time                 时间
     */
    public <T> Future<ResponseBeanWithRange<?>> getDiaryCommentAsync(final int diaryId,
                                                                      final int offset, final int number, final int flag, final long time, ResponseHandler<T> handler) {
        handler.setParams(diaryId, offset, number, flag);
        return taskRunner.submit(new Callable<ResponseBeanWithRange<?>>() {
            @Override
            public ResponseBeanWithRange<?> call() throws Exception {
                return request();
            }

            public ResponseBeanWithRange<?> request() {
                ResponseBeanWithRange responseBean = null;
                try {
                    // diaryId, offset, number, flag and time reach getDiaryComment in its declared
                    // order.
                    responseBean = getDiaryComment(diaryId, offset, number, flag, time);
                    handler.onResponse(responseBean, ApiRequest.WebApi_FamilyDiary_getDiaryComment);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_FamilyDiary_getDiaryComment);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by getDiaryCommentAsync.
     */
    public abstract ResponseBeanWithRange<?> getDiaryComment(int diaryId, int offset, int number, int flag, long time) throws HttpRequestException;

    /**
     * 根据ID获取日记
     */
    public <T> Future<ResponseBean<?>> getDiaryByIdAsync(final int diaryId, ResponseHandler<T> handler) {
        // Only diaryId is recorded.
        handler.setParams(diaryId);
        return taskRunner.submit(new Callable<ResponseBean<?>>() {
            @Override
            public ResponseBean<?> call() throws Exception {
                return request();
            }

            public ResponseBean<?> request() {
                ResponseBean responseBean = null;
                try {
                    responseBean = getDiaryById(diaryId);
                    // The tag WebApi_FamilyDiary_getDiaryByID differs in case from the method name
                    // getDiaryById; handlers must match it exactly.
                    handler.onResponse(responseBean, ApiRequest.WebApi_FamilyDiary_getDiaryByID);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_FamilyDiary_getDiaryByID);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by getDiaryByIdAsync.
     */
    public abstract ResponseBean<?> getDiaryById(int diaryId) throws HttpRequestException;

    /**
     * 删除个人日记
     *
     * @param diaryId
     */
    public <T> Future<ResponseBean<?>> deletePersonalDiaryAsync(final int diaryId, ResponseHandler<T> handler) {
        // Only diaryId is recorded.
        handler.setParams(diaryId);
        return taskRunner.submit(new Callable<ResponseBean<?>>() {
            @Override
            public ResponseBean<?> call() throws Exception {
                return request();
            }

            public ResponseBean<?> request() {
                ResponseBean responseBean = null;
                try {
                    // A null result from this method reaches the Future only after onError has
                    // run, or if deletePersonalDiary itself returns null.
                    responseBean = deletePersonalDiary(diaryId);
                    handler.onResponse(responseBean, ApiRequest.WebApi_FamilyDiary_deletePersonalDiary);
                } catch (HttpRequestException e) {
                    handler.onError(e, ApiRequest.WebApi_FamilyDiary_deletePersonalDiary);
                }
                return responseBean;
            }
        });
    }

    /**
     * Blocking form used by deletePersonalDiaryAsync.
     */
    public abstract ResponseBean<?> deletePersonalDiary(int diaryId) throws HttpRequestException;

}
