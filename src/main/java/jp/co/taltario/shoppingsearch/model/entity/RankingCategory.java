/*
 * A category offered for rankings: its code, which forms the area ID; the name shown to users; and
 * the shop path. All three are plain strings with getters and setters.
 */
package jp.co.taltario.shoppingsearch.model.entity;

/**
 * ランキング対象カテゴリEntity
 */
public class RankingCategory {

    /** カテゴリコード(エリアID sp{id}_RI に使用) */
    private String id;
    /** 表示名 */
    private String name;
    /** ショップのパス */
    private String path;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
