/*
 * Holds the parsed startup-check response: a minimum version, a maintenance title and detail,
 * shops keyed by code, and two code lists. getRankingCategories joins rankingShopCodes against
 * shopMap to build RankingCategory entries, so both collections must be set before it is called.
 * Maintenance state is derived only from maintenanceDetail. The nested Shop reads its seven string
 * fields from a JSONObject.
 */
package jp.co.taltario.shoppingsearch.model.entity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 起動時用APIレスポンス. <br>
 */
public class StartupCheckData {

	private String minimumVersion;

	private String maintenanceTitle;

	private String maintenanceDetail;

	/** 可変メニュー. */
	private HashMap<String, Shop> shopMap;

	/** 可変メニュー. */
	private ArrayList<String> shopCodes;

	/** ショップコード（ランキング実行対象）. */
	private ArrayList<String> rankingShopCodes;

	public String getMinimumVersion() {
		return minimumVersion;
	}

	public void setMinimumVersion(String minimumVersion) {
		this.minimumVersion = minimumVersion;
	}

	public String getMaintenanceTitle() {
		return maintenanceTitle;
	}

	public void setMaintenanceTitle(String maintenanceTitle) {
		this.maintenanceTitle = maintenanceTitle;
	}

	public String getMaintenanceDetail() {
		return maintenanceDetail;
	}

	public void setMaintenanceDetail(String maintenanceDetail) {
		this.maintenanceDetail = maintenanceDetail;
	}

	public HashMap<String, Shop> getShopMap() {
		return shopMap;
	}

	public void setShopMap(HashMap<String, Shop> shopMap) {
		this.shopMap = shopMap;
	}

	public ArrayList<String> getShopCodes() {
		return shopCodes;
	}
	
	public void setShopCodes(ArrayList<String> shopCodes) {
		this.shopCodes = shopCodes;
	}

	/**
	 * ランキング対象ショップコード.
	 * 
	 * @return ランキング対象ショップコードリスト
	 */
	public ArrayList<String> getRankingShopCodes() {
		return rankingShopCodes;
	}

	public void setRankingShopCodes(ArrayList<String> rankingShopCodes) {
		this.rankingShopCodes = rankingShopCodes;
	}

	/**
	 * ランキング対象ショップ.
	 * 
	 * @return ランキング対象ショップリスト
	 */
	public ArrayList<RankingCategory> getRankingCategories() {
		ArrayList<RankingCategory> rankingCategories = new ArrayList<RankingCategory>();
		
		// Walks rankingShopCodes in order, so that list must be non-null; a duplicate code yields
		// a duplicate category.
		for(String shopCode: rankingShopCodes) {
			Shop shop = this.shopMap.get(shopCode);
			// Codes with no entry in shopMap are skipped. For codes [A, B, C] with only A and C
			// mapped, the result holds two categories, in order A then C.
			if(shop == null) {
				continue;
			}
			
			RankingCategory category = new RankingCategory();
			// The category id comes from the shop's categoryCode, not its shopCode; the enclosing
			// class reads the nested class's private fields directly.
			category.setId(shop.categoryCode);
			category.setName(shop.name);
			category.setPath(shop.path);

			rankingCategories.add(category);
		}

		return rankingCategories;
	}
	
	/**
	 * 現在メンテナンス中かを返す.
	 */
	public boolean isMaintenance() {
		// Only maintenanceDetail decides this; a maintenance title alone does not count as
		// maintenance.
		if(maintenanceDetail != null && maintenanceDetail.length() > 0) {
			return true;
		}
		//maintenanceDetailがnullか""の場合はfalse
		return false;
	}
	
	/**
	 * メンテナンスメッセージ整形用.
	 */
	public String getFormatedMaintenanceDetail() {
		if(maintenanceDetail != null) {
			// Every "@n" marker becomes a newline, so "Line1@nLine2" is returned as two lines.
			return maintenanceDetail.replace("@n", "\n");
		}
		// A null detail yields an empty string, so callers can display the result without a null
		// check.
		return "";
	}

	public static class Shop {
		private String shopCode = "";

		private String categoryCode = "";

		private String name = "";

		private String areaId = "";

		private String path = "";

		private String ranking = "";

		private String icon = "";

		public Shop(JSONObject json) {
			// org.json getString throws when a key is missing, and the catch keeps the fields
			// already set while the rest stay at their "" defaults. For example, a missing areaId
			// leaves areaId, path, ranking and icon empty.
			try {
				this.setShopCode(json.getString("shopCode"));
				this.setCategoryCode(json.getString("categoryCode"));
				this.setName(json.getString("name"));
				this.setAreaId(json.getString("areaId"));
				this.setPath(json.getString("path"));
				this.setRanking(json.getString("ranking"));
				this.setIcon(json.getString("icon"));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		
		public String getShopCode() {
			// Only this getter maps a stored null to ""; the setters accept null as given.
			return (this.shopCode == null) ? "" : this.shopCode;
		}

		public void setShopCode(String shopCode) {
			this.shopCode = shopCode;
		}

		public String getCategoryCode() {
			return categoryCode;
		}

		public void setCategoryCode(String categoryCode) {
			this.categoryCode = categoryCode;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getAreaId() {
			return areaId;
		}

		public void setAreaId(String areaId) {
			this.areaId = areaId;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public String getRanking() {
			return ranking;
		}

		public void setRanking(String ranking) {
			this.ranking = ranking;
		}

		public String getIcon() {
			return icon;
		}

		public void setIcon(String icon) {
			this.icon = icon;
		}
	}
}
