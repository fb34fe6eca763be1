/*
 * Builds the compressed "getTaxAndShippingAmount" request. The builder takes the app database id
 * in its constructor and an amount, country and state through chained setters. Device type and
 * device id are not set by the caller but are read from Utils when build runs. Every value is put
 * into the command's params map, including nulls for setters that were never called.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.utils.Utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class GetTaxAndShippingCommand extends BaseApiRequest {

    private Map<String, Object> params = new HashMap<>();

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String getCommand() {
        return "getTaxAndShippingAmount";
    }

    @Override
    public Class getResponseType() {
        return null;
    }

    public static class GetTaxAndShippingCommandBuilder extends CommandBuilder<GetTaxAndShippingCommand> {
        private String appDbId;
        private BigDecimal amount;
        private String countryName;
        private String stateName;

        public GetTaxAndShippingCommandBuilder(String appDbId) {
            this.appDbId = appDbId;
        }

        public GetTaxAndShippingCommandBuilder setAmount(BigDecimal amount) {
            this.amount = amount;
            return this;
        }

        public GetTaxAndShippingCommandBuilder setCountryName(String countryName) {
            this.countryName = countryName;
            return this;
        }

        public GetTaxAndShippingCommandBuilder setStateName(String stateName) {
            this.stateName = stateName;
            return this;
        }

        @Override
        protected GetTaxAndShippingCommand createNewCommand() {
            GetTaxAndShippingCommand command = new GetTaxAndShippingCommand();
            command.setCompressed(true);
            return command;
        }

        @Override
        public GetTaxAndShippingCommand build() {
            GetTaxAndShippingCommand command = super.build();
            Map<String, Object> params = command.getParams();
            params.put("appDbId", appDbId);
            // Device fields are read from Utils at build time rather than stored in the builder,
            // so the caller has no setter to override them.
            params.put("deviceType", Utils.getDeviceType());
            params.put("deviceId", Utils.getDeviceId());
            // amount is stored as the BigDecimal itself, without the two-place rounding and string
            // conversion that MakePaymentCommand applies to its total. How it is serialized is
            // left to whatever sends the params.
            params.put("amount", amount);
            params.put("countryName", countryName);
            params.put("stateName", stateName);

            return command;
        }

        @Override
        protected String getAppState() {
            return null;
        }
    }
}
