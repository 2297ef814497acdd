/*
 * Single access point for code records. init must run once with a Context before getInstance
 * returns non-null, and later init calls are ignored. Each method gets the code DAO from the
 * shared helper and runs one query, filtering on _type, _isFavourite or _isCreatedByApp. SQL
 * errors are printed and swallowed: count methods then return -1, and list and lookup methods
 * return null instead of throwing. addCode first deletes rows with the same type and content, so
 * saving the same code again replaces the old row.
 */
package com.garvofen.flashcode.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class DatabaseManager {

    private DatabaseHelper helper;
    /**
     * Null until init is first called.
     */
    private static DatabaseManager instance;

    /**
     * Only the first call builds the helper; later calls keep it, even when they pass a different
     * Context.
     */
    public static void init(Context context){
        if(instance == null){
            instance = new DatabaseManager(context);
        }
    }

    public static DatabaseManager getInstance(){
        return instance;
    }

    private DatabaseManager(Context context){
        this.helper = new DatabaseHelper(context);
    }

    private DatabaseHelper getHelper(){
        return helper;
    }

    /**
     * Counts rows whose _type equals type; for example, type 2 counts website rows. A result of -1
     * marks a failed query, as distinct from zero rows.
     */
    public int countCodesByType(int type){
        int count = -1;
        try {
            Dao<CodeItem, Integer> codeDao = getHelper().getCodeItemDao();
            QueryBuilder<CodeItem, Integer> qb = codeDao.queryBuilder();
            // Makes the prepared statement a COUNT query, which is the form countOf reads as a
            // single number.
            qb.setCountOf(true);
            Where<CodeItem, Integer> where = qb.where();
            where.eq("_type", type);
            // The long count is narrowed to int.
            count =  (int) codeDao.countOf(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
        return count;
    }

    public int countFavoriteCodes(){
        int count = -1;
        try {
            Dao<CodeItem, Integer> codeDao = getHelper().getCodeItemDao();
            QueryBuilder<CodeItem, Integer> qb = codeDao.queryBuilder();
            qb.setCountOf(true);
            Where<CodeItem, Integer> where = qb.where();
            where.eq("_isFavourite", true);
            count =  (int) codeDao.countOf(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
        return count;
    }

    public int countCreatedCodes(){
        int count = -1;
        try {
            Dao<CodeItem, Integer> codeDao = getHelper().getCodeItemDao();
            QueryBuilder<CodeItem, Integer> qb = codeDao.queryBuilder();
            qb.setCountOf(true);
            Where<CodeItem, Integer> where = qb.where();
            where.eq("_isCreatedByApp", true);
            count =  (int) codeDao.countOf(qb.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
        return count;
    }

    /**
     * Counts every row, with no filter.
     */
    public int countAllCodes(){
        int count = -1;
        try {
            Dao<CodeItem, Integer> codeDao = getHelper().getCodeItemDao();
            count = (int) codeDao.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            return -1;
        }
        return count;
    }

    /**
     * Orders favourites first, then priority rows, then the largest _date first. Returns an empty
     * list when no rows match and null when the query fails.
     */
    public List<CodeItem> getCodesByType(int type) {
        List<CodeItem> list = null;

        try {
            Dao<CodeItem, Integer> codeDao = getHelper().getCodeItemDao();
            QueryBuilder<CodeItem, Integer> qb = codeDao.queryBuilder();
            qb.orderByRaw("_isFavourite DESC, _hasPriority DESC, _date DESC");
            Where<CodeItem, Integer> where = qb.where();
            where.eq("_type", type);
            list = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public List<CodeItem> getCreatedCodes() {
        List<CodeItem> list = null;

        try {
            Dao<CodeItem, Integer> codeDao = getHelper().getCodeItemDao();
            QueryBuilder<CodeItem, Integer> qb = codeDao.queryBuilder();
            qb.orderByRaw("_isFavourite DESC, _hasPriority DESC, _date DESC");
            Where<CodeItem, Integer> where = qb.where();
            where.eq("_isCreatedByApp", true);
            list = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Every row here is a favourite, so ordering starts at priority.
     */
    public List<CodeItem> getFavouriteCodes(){
        List<CodeItem> list = null;

        try {
            Dao<CodeItem, Integer> codeDao = getHelper().getCodeItemDao();
            QueryBuilder<CodeItem, Integer> qb = codeDao.queryBuilder();
            qb.orderByRaw("_hasPriority DESC, _date DESC");
            Where<CodeItem, Integer> where = qb.where();
            where.eq("_isFavourite", true);
            list = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    public List<CodeItem> getAllCodes() {
        List<CodeItem> list = null;
        try {
            Dao<CodeItem, Integer> codeDao = getHelper().getCodeItemDao();
            QueryBuilder<CodeItem, Integer> qb = codeDao.queryBuilder();
            qb.orderByRaw("_isFavourite DESC, _hasPriority DESC, _date DESC");
            list = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Deletes by primary key; an id that matches no row deletes nothing.
     */
    public void removeCode(int id) {
        try {
            Dao<CodeItem, Integer> codeDao = getHelper().getCodeItemDao();
            codeDao.executeRaw("delete from codeitem where _codeId=" + id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when no row has this id or when the query fails.
     */
    public CodeItem getCodeById(int codeId) {
        Dao<CodeItem, Integer> codeDao;
        CodeItem code = null;
        try {
            codeDao =  getHelper().getCodeItemDao();
            code = codeDao.queryForId(codeId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Removes every row with the same type and exact content as code, whatever its id or flags.
     */
    private void deleteDups(CodeItem code){
        Dao<CodeItem, Integer> codeDao;
        try {
            codeDao =  getHelper().getCodeItemDao();
            // content is bound as an argument, so quotes in it cannot break the statement
            codeDao.executeRaw("delete from codeitem where _type=" + code.getType() + " and _content=?", code.getContent());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The delete runs before the create, so the new row gets a fresh id and the old row's
     * favourite flag and title are not kept. deleteDups handles its own errors, so create still
     * runs if the delete fails.
     */
    public void addCode(CodeItem code){
        try {
            deleteDups(code);

            Dao<CodeItem, Integer> codeDao =  getHelper().getCodeItemDao();
            codeDao.create(code);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the stored columns of the row whose id matches codeItem.
     */
    public void updateCode(CodeItem codeItem) {
        try {
            Dao<CodeItem, Integer> codeDao =  getHelper().getCodeItemDao();
            codeDao.update(codeItem);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the code table but keeps its schema.
     */
    public void cleanDb() {
        getHelper().cleanDb();
    }

}
