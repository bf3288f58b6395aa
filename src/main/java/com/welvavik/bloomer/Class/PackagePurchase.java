/*
 * Plain data holder for one purchasable package, keeping the product identifier, the money and
 * flower amounts as strings, and an int payment id. Every value is stored and returned exactly as
 * set.
 */
package com.welvavik.bloomer.Class;

public class PackagePurchase {
	private String productIdentifier;

    private String money;

    /**
     * The only numeric field; it stays 0 until setPaymentId is called.
     */
    private int payment_id;

    private String flower;

    //setter
    public void setProductIdentifier(String productIdentifier){
        this.productIdentifier = productIdentifier;
    }

    //getter
    public String getProductIdentifier(){
        return productIdentifier;
    }

    public void setMoney(String money){
        this.money = money;
    }

    public String getMoney(){
        return money;
    }

    public void setPaymentId(int payment_id){
        this.payment_id = payment_id;
    }

    public int getPaymentId(){
        return payment_id;
    }

    public void setFlower(String flower){
        this.flower = flower;
    }

    public String getFlower(){
        return flower;
    }


}
