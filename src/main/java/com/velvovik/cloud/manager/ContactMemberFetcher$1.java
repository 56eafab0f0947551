/*
 * Handles a member request's response: unless errorType is 1 or the data is null, a MemberData
 * with code 200 is stored under dialogId in the chat database.
 */
package com.velvovik.cloud.manager;

import com.velvovik.library.HttpEngine;

class ContactMemberFetcher$1
    implements HttpEngine.ResponseCallback {
  String dialogId;

  @Override
  public void onResponse(int respId, Object responseData, int errorType) {
    if ((errorType != 1) && (responseData != null)) {
      com.velvovik.cloud.data.MemberData memberData = (com.velvovik.cloud.data.MemberData)responseData;
      if (memberData.getCode() == 200) ChatDataBaseManager.getInstance().addMember(dialogId, memberData);
    }
  }
}
