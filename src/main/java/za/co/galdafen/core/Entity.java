package za.co.galdafen.core;

import com.jgoodies.validation.ValidationResult;

import java.sql.Connection;
import java.sql.SQLException;

import za.co.galdafen.utils.validation.ValidationException;

/**
 * Entity Interface. Defines methods and functionality required of an Entity.
 */
public interface Entity {

    /**
     * Method performs full validation of all of the fields of the entity.
     * Method does not commit any of these changes to the database.
     * @return Returns the {@link ValidationResult} containing details of the
     * validation performed.
     * @throws SQLException If an error occurs while retrieving the required data
     * from the database.
     */
    public ValidationResult validate() throws SQLException;

    /**
     * <p>Performs the necessary work to write the entity changes to the data store.</p>
     * <p>If any validation fails then a {@link ValidationException} is thrown containing
     * details of the validation performed. No information is committed to the data
     * store if an error occurs.
     * <p>If this entity depends on another entity (and this entity only maintains
     * a reference to the other entity) then it should not throw a {@link ValidationException}
     * but should instead throw a {@link SQLException} (Reference not found for etc)</p>
     * @throws ValidationException Thrown if validation of the entity fails
     * @throws SQLException Thrown if an error occurs while attemping to perform
     * work in the database.
     */
    public void write(Connection con) throws ValidationException, SQLException;

}
