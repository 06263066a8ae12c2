/*
 * Declares the family operations as synchronous abstract calls that block on HTTP, and pairs each
 * one with an asynchronous wrapper. A wrapper stores its arguments on the handler, submits a Task
 * to the shared taskRunner and returns the Future. The Task then runs the synchronous call and
 * reports to the handler with the wrapper's ApiRequest constant. Several constants differ from the
 * method name: deletePhoto uses deleteFamilyIcon, updateMemberRemark uses
 * changeUserFamilyMemberNickName, loadFamilyAsync uses getMultiFamilyInfo, and quitFamily and
 * removeMember share removeUserByMaster.
 */
package cn.syvovio.chcare.core.webapi.async;

import cn.syvovio.chcare.core.webapi.ApiConstants;
import cn.syvovio.chcare.core.webapi.bean.Family;
import cn.syvovio.chcare.core.webapi.bean.FamilyDateView;
import cn.syvovio.chcare.core.webapi.bean.ResponseBean;
import cn.syvovio.chcare.core.webapi.family.ResponseHandler;
import cn.syvovio.chcare.core.webapi.util.HttpRequestException;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * 家庭接口：家庭（生活圈是类型 1 的家庭）、成员、入家请求与邀请、纪念日。
 * 带 handler 的方法把参数记在 handler 上，在 taskRunner 中调用同名的同步方法，再把结果和 ApiRequest
 * 交给 handler；ApiRequest 的方法名决定 handler 的本地保存方法，如 removeUserByMaster → removeUserByMasterSave。
 */
public abstract class FamilyApi extends ApiConstants implements ServiceApi {

	/** 新建家庭，Data 为建好的家庭；已有家庭时 State 为 -6。 */
	public abstract ResponseBean<?> saveFamily(Family family) throws HttpRequestException;

	/** 当前用户所在的各家庭。 */
	public abstract ResponseBean<?> getFamilyInfo() throws HttpRequestException;

	/** 家庭的成员（带 UserInfo）。 */
	public abstract ResponseBean<?> getFamilyMembers(int familyId) throws HttpRequestException;

	/** 按名称关键字或家庭ID搜索家庭，从第 skip 个起最多 count 个。 */
	public abstract ResponseBean<?> searchFamilies(String key, int skip, int count) throws HttpRequestException;

	/** 申请加入家庭，等家庭的创建者答复。 */
	public abstract ResponseBean<?> join(int familyId, String relation, String remark) throws HttpRequestException;

	/** 邀请用户（按账号）加入家庭，等他答复；type 为家庭类型。 */
	public abstract ResponseBean<?> invite(int familyId, byte type, String userName, String remark, String relation) throws HttpRequestException;

	/** 答复入家请求（创建者，userId 为申请人）或邀请（被邀请人自己）。 */
	public abstract ResponseBean<?> joinFamily(int familyId, int userId, String memberName, boolean agree, String relation) throws HttpRequestException;

	/** 退出家庭；创建者退出即解散。 */
	public abstract ResponseBean<?> quitFamily(int userId, int familyId) throws HttpRequestException;

	/**
	 * FamilyHttpApi sends this as DELETE Family/Photo with the family ID.
	 */
	public abstract ResponseBean<?> deletePhoto(int familyId) throws HttpRequestException;

	/** 修改家庭的名称、描述、照片和地址（创建者）。 */
	public abstract ResponseBean<?> updateFamilyInfo(Family family) throws HttpRequestException;

	/** 创建者移除成员。 */
	public abstract ResponseBean<?> removeMember(int userId, int familyId) throws HttpRequestException;

	/**
	 * Sets MemberName for userId in the family; FamilyHttpApi sends PUT Family/Member with a JSON
	 * body.
	 */
	public abstract ResponseBean<?> updateMemberRemark(int familyId, int userId, String memberName) throws HttpRequestException;

	/**
	 * Sets Relation for userId in the family through PUT Family/Member/Relation.
	 */
	public abstract ResponseBean<?> modifyRelation(int familyId, int userId, String relation) throws HttpRequestException;

	/** 多个家庭（ID 以逗号分隔），含已解散的（Status 1）。 */
	public abstract ResponseBean<?> getFamilyInfos(String familyIds) throws HttpRequestException;

	/** 多个家庭的成员，Data 以家庭ID为键。 */
	public abstract ResponseBean<?> getFamilyMembers(String familyIds) throws HttpRequestException;

	/** 一个成员，Data 为列表，不在家庭中时为空。 */
	public abstract ResponseBean<?> getMemberInfo(int familyId, int userId) throws HttpRequestException;

	/**
	 * Data is the family's list of FamilyDateView entries.
	 */
	public abstract ResponseBean<?> getFamilyDates(int familyId) throws HttpRequestException;

	/** Data 为新纪念日的ID。 */
	public abstract ResponseBean<?> addFamilyDate(FamilyDateView view) throws HttpRequestException;

	public abstract ResponseBean<?> updateFamilyDate(FamilyDateView view) throws HttpRequestException;

	/**
	 * Deletes by the date's own ID, not by the family ID.
	 */
	public abstract ResponseBean<?> deleteFamilyDate(int id) throws HttpRequestException;

	public <T> Future<ResponseBean<?>> saveFamily(final Family family, ResponseHandler<T> handler) {
		// Parameters are set before submitting, so the handler already holds them when the task
		// reports back; every wrapper below keeps this order.
		handler.setParams(family);
		return taskRunner.submit(new Task<T>(handler, ApiRequest.WebApi_Family_saveFamily_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return saveFamily(family);
			}
		});
	}

	public <T> Future<ResponseBean<?>> getFamilyInfo(ResponseHandler<T> handler) {
		handler.setParams();
		// Reported as getAllFamilyInfo, so the result goes to the handler's getAllFamilyInfoSave.
		return taskRunner.submit(new Task<T>(handler, ApiRequest.WebApi_Family_getAllFamilyInfo_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return getFamilyInfo();
			}
		});
	}

	public <T> Future<ResponseBean<?>> getFamilyMembers(final int familyId, ResponseHandler<T> handler) {
		// The handler is used on the calling thread, so a null handler throws NullPointerException
		// before anything is submitted.
		handler.setParams(familyId);
		return taskRunner.submit(new Task<T>(handler, ApiRequest.WebApi_Family_getFamilyMembers_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return getFamilyMembers(familyId);
			}
		});
	}

	public <T> Future<ResponseBean<?>> searchFamilies(final String key, final int skip, final int count, ResponseHandler<T> handler) {
		handler.setParams(key, skip, count);
		return taskRunner.submit(new Task<T>(handler, ApiRequest.WebApi_Family_searchFamilies_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return searchFamilies(key, skip, count);
			}
		});
	}

	public <T> Future<ResponseBean<?>> join(final int familyId, final String relation, final String remark, ResponseHandler<T> handler) {
		handler.setParams(familyId, relation, remark);
		return taskRunner.submit(new Task<T>(handler, ApiRequest.WebApi_Family_join_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return join(familyId, relation, remark);
			}
		});
	}

	public <T> Future<ResponseBean<?>> invite(final int familyId, final byte type, final String userName, final String remark,
			final String relation, ResponseHandler<T> handler) {
		handler.setParams(familyId, type, userName, remark, relation);
		return taskRunner.submit(new Task<T>(handler, ApiRequest.WebApi_Family_invite_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return invite(familyId, type, userName, remark, relation);
			}
		});
	}

	public <T> Future<ResponseBean<?>> joinFamily(final int familyId, final int userId, final String memberName, final boolean agree,
			final String relation, ResponseHandler<T> handler) {
		handler.setParams(familyId, userId, memberName, agree, relation);
		return taskRunner.submit(new Task<T>(handler, ApiRequest.WebApi_Family_joinFamily_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return joinFamily(familyId, userId, memberName, agree, relation);
			}
		});
	}

	/**
	 * 与 removeMember 同属 removeUserByMaster：handler 没有 payload 时，removeUserByMasterSave 清掉本地的当前家庭。
	 */
	public <T> Future<ResponseBean<?>> quitFamily(final int userId, final int familyId, ResponseHandler<T> handler) {
		// Stored in the same (userId, familyId) order as removeMember, which reports under the
		// same ApiRequest, so removeUserByMasterSave sees one parameter layout from both calls.
		handler.setParams(userId, familyId);
		return taskRunner.submit(new Task<T>(handler, ApiRequest.WebApi_Family_removeUserByMaster_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return quitFamily(userId, familyId);
			}
		});
	}

	public <T> Future<ResponseBean<?>> deletePhoto(final int familyId, ResponseHandler<T> handler) {
		handler.setParams(familyId);
		// Reported as deleteFamilyIcon rather than deletePhoto.
		return taskRunner.submit(new Task<T>(handler, ApiRequest.WebApi_Family_deleteFamilyIcon_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return deletePhoto(familyId);
			}
		});
	}

	public <T> Future<ResponseBean<?>> updateFamilyInfo(final Family family, ResponseHandler<T> handler) {
		handler.setParams(family);
		return taskRunner.submit(new Task<T>(handler, ApiRequest.WebApi_Family_updateFamilyInfo_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return updateFamilyInfo(family);
			}
		});
	}

	public <T> Future<ResponseBean<?>> removeMember(final int userId, final int familyId, ResponseHandler<T> handler) {
		handler.setParams(userId, familyId);
		// Shares its ApiRequest with quitFamily, so the handler cannot tell a removal from a quit
		// by the ApiRequest alone.
		return taskRunner.submit(new Task<T>(handler, ApiRequest.WebApi_Family_removeUserByMaster_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return removeMember(userId, familyId);
			}
		});
	}

	public <T> Future<ResponseBean<?>> updateMemberRemark(final int familyId, final int userId, final String memberName, ResponseHandler<T> handler) {
		handler.setParams(familyId, userId, memberName);
		// Reported as changeUserFamilyMemberNickName.
		return taskRunner.submit(new Task<T>(handler, ApiRequest.WebApi_Family_changeUserFamilyMemberNickName_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return updateMemberRemark(familyId, userId, memberName);
			}
		});
	}

	public <T> Future<ResponseBean<?>> modifyRelation(final int familyId, final int userId, final String relation, ResponseHandler<T> handler) {
		handler.setParams(familyId, userId, relation);
		return taskRunner.submit(new Task<T>(handler, ApiRequest.WebApi_Family_modifyRelation_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return modifyRelation(familyId, userId, relation);
			}
		});
	}

	/**
	 * 重新取得一个家庭（登录后刷新当前家庭），交给 handler 的 getMultiFamilyInfoSave。
	 */
	public <T> Future<ResponseBean<?>> loadFamilyAsync(final int familyId, ResponseHandler<T> handler) {
		// Stores the single family ID as an int, while the request sends it as a one-element ID
		// string, so 5 becomes "5".
		handler.setParams(familyId);
		return taskRunner.submit(new Task<T>(handler, ApiRequest.WebApi_Family_getMultiFamilyInfo_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				// Reuses the multi-family call with one ID, so Data arrives as a family list, not
				// as a single Family.
				return getFamilyInfos(String.valueOf(familyId));
			}
		});
	}

	public <T> Future<ResponseBean<?>> getFamilyDates(final int familyId, ResponseHandler<T> handler) {
		handler.setParams(familyId);
		return taskRunner.submit(new Task<T>(handler, ApiRequest.WebApi_Family_getFamilyDates_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return getFamilyDates(familyId);
			}
		});
	}

	public <T> Future<ResponseBean<?>> addFamilyDate(final FamilyDateView view, ResponseHandler<T> handler) {
		handler.setParams(view);
		// Reported as addFamilyDates, and Data is the new date's ID.
		return taskRunner.submit(new Task<T>(handler, ApiRequest.WebApi_Family_addFamilyDates_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return addFamilyDate(view);
			}
		});
	}

	public <T> Future<ResponseBean<?>> updateFamilyDate(final FamilyDateView view, ResponseHandler<T> handler) {
		handler.setParams(view);
		// Reported as updateFamilyDates.
		return taskRunner.submit(new Task<T>(handler, ApiRequest.WebApi_Family_updateFamilyDates_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return updateFamilyDate(view);
			}
		});
	}

	public <T> Future<ResponseBean<?>> deleteFamilyDate(final int id, ResponseHandler<T> handler) {
		handler.setParams(id);
		// Reported as DeleteFamilyDates, with a capital D.
		return taskRunner.submit(new Task<T>(handler, ApiRequest.WebApi_Family_DeleteFamilyDates_Service) {
			public ResponseBean<?> doWork() throws HttpRequestException {
				return deleteFamilyDate(id);
			}
		});
	}

	/**
	 * 在后台线程调用 doWork，结果交给 handler.onResponse；只有 HttpRequestException 交给 onError。
	 */
	protected abstract static class Task<T> implements Callable<ResponseBean<?>> {
		/**
		 * Called from the thread taskRunner runs the task on, not from the thread that submitted
		 * it.
		 */
		private final ResponseHandler<T> handler;
		/**
		 * Tells the handler which request finished, and that choice selects its save method.
		 */
		private final ApiRequest service;

		protected Task(ResponseHandler<T> handler, ApiRequest service) {
			this.handler = handler;
			this.service = service;
		}

		@Override
		public ResponseBean<?> call() {
			ResponseBean<?> respBean = null;
			try {
				// doWork runs first; onResponse is reached only if doWork returns without
				// throwing.
				respBean = doWork();
				handler.onResponse(respBean, service);
			} catch (HttpRequestException e) {
				// After this, respBean is still null, so the Future yields null.
				handler.onError(e, service);
			}
			return respBean;
		}

		public abstract ResponseBean<?> doWork() throws HttpRequestException;
	}
}
