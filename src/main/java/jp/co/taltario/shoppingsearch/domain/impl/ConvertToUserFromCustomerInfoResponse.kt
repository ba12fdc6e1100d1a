/*
 * Builds a User from a customer info response, copying member fields from the optional mi block
 * and access fields from the ai block.
 */
package jp.co.taltario.shoppingsearch.domain.impl

import jp.co.taltario.shoppingsearch.api.CustomerInfoApi
import jp.co.taltario.shoppingsearch.domain.ConvertToUser
import jp.co.taltario.shoppingsearch.model.entity.User

/**
 * Create User from CustomerInfoResponse.
 */
class ConvertToUserFromCustomerInfoResponse(
    private val response: CustomerInfoApi.CustomerInfoResponse
) : ConvertToUser {

    override fun execute(): User {
        return User().apply {
            // When mi is null, every member field keeps the value User starts with, and only the
            // four ai fields below are set.
            response.mi?.let { mi ->
                nickName = mi.nickname
                customerId = mi.customerId
                customerIdTransformed = mi.customerIdTransformed
                customerStatus = mi.customerStatus
                birthday = mi.birthday
                sexDiv = mi.sexDiv
                balancePoint = mi.balancePoint
                expirePoint = mi.expirePoint
                customerRankId = mi.customerRankId
                customerRankName = mi.customerRankName
                privateRankId = mi.privateRankId
                targetingId = mi.targetingId
                cardId = mi.cardId
                cardIssueRealStoreId = mi.cardIssueRealStoreId
                cardStatus = mi.cardStatus
                deviceDiv = mi.deviceDiv
                userAgent = mi.userAgent
                trackingId = mi.trackingId
                ecOrderCount = mi.ecOrderCount
            }

            // These ai fields are copied whether or not mi was present.
            actk = response.ai.actk
            currentDeviceDiv = response.ai.currentDeviceDiv
            viewType = response.ai.viewType
            visitorId = response.ai.visitorId
        }
    }

}
